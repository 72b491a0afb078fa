Hello from index.lasso, served through the Lasso connector.
