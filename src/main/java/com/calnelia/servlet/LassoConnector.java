/*
 * Bridges servlet requests to a back-end service over a LassoProto socket connection. For each GET
 * or POST, lasso_handler opens a connection using the servlet's init parameters, then answers the
 * service's command blocks one at a time. Parameter requests are resolved through get_param, or
 * from the request body for the post keyword, with multipart forms flattened by GetPostArgs, and
 * the values are sent back length-prefixed. Pushed data is copied to the HTTP response, and on the
 * first push setupHeaders splits off a leading status line and headers. The exchange ends on a
 * close request or a failed read, and then the connection is closed; if the connection never
 * opened or nothing was pushed, an error page is written and doGet or doPost sends a
 * gateway-timeout status.
 */
package com.calnelia.servlet;

import com.calnelia.lassopro.RequestParams;
import com.calnelia.lassopro.proto.LPCommandBlock;
import com.calnelia.lassopro.proto.LassoProto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DefaultFileItem;
import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.mortbay.util.B64Code;

public class LassoConnector extends HttpServlet {
    /**
     * Fallbacks used by open_connection when the matching init parameter is missing, empty or, for
     * port and timeout, zero.
     */
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 14550;
    public static final int DEFAULT_TIMEOUT = 5000;

    /**
     * Names of servlet init parameters read with getInitParameter; errorfile is read by get_param,
     * maxfilesize and uploadpath by GetPostArgs, and the others by open_connection.
     */
    public static final String CONFIG_PARAM_HOST = "host";
    public static final String CONFIG_PARAM_PORT = "port";
    public static final String CONFIG_PARAM_TIMEOUT = "timeout";
    public static final String CONFIG_PARAM_LOCALFILES = "localfiles";
    public static final String CONFIG_PARAM_LOCALDIR = "localdir";
    public static final String CONFIG_PARAM_ERRORFILE = "errorfile";
    public static final String CONFIG_PARAM_MAXFILESIZE = "maxfilesize";

    public static final String CONFIG_PARAM_UPLOADPATH = "uploadpath";


    /**
     * Matched with startsWith, so a content type that carries a boundary suffix still counts as
     * multipart.
     */
    private static final String MULTIPART = "multipart/form-data";

    /**
     * Returned by lasso_handler after it has already written an error page; the do methods turn it
     * into a 504 status.
     */
    private static final int SOCKET_ERROR = -1;

    /**
     * Instance state shared by every request; open_connection sets it to false when the localfiles
     * init parameter says "false", and nothing sets it back to true.
     */
    boolean localfiles = true;

    /**
     * Default document root picked from the os.name system property; open_connection replaces it
     * with the localdir init parameter when one is given and localfiles is still true.
     */
    String localdir = System.getProperty("os.name").startsWith("Mac") ? "/Library/WebServer/Documents/" : "/Inetpub/wwwroot/";

    //---------------------------------------------------------------------
    // Get Servlet Information
    //---------------------------------------------------------------------
    public String getServletInfo() {
        return "Lasso Professional 8. Copyright Sample Corp. 2004";
    }

    //---------------------------------------------------------------------
    // Handle the GET method
    //---------------------------------------------------------------------
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only SOCKET_ERROR gets extra handling; the success value 1 leaves the response exactly
        // as lasso_handler wrote it.
        switch (lasso_handler(request, response)) {
            case SOCKET_ERROR :
                response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
                break;
        }
    }

    //---------------------------------------------------------------------
    // Handle the POST method
    //---------------------------------------------------------------------
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Same dispatch as doGet, so GET and POST share one processing path.
        switch (lasso_handler(request, response)) {
            case SOCKET_ERROR :
                response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
                break;
        }
    }

    //---------------------------------------------------------------------
    // Main processor
    //---------------------------------------------------------------------
    int lasso_handler(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // sync keeps the read loop going until a close request; send_http_headers records that the
        // first push has reset the response and parsed its headers.
        boolean sync = true, send_http_headers = false;
        boolean multipart = false;

        // Check content type of request
        String ct = request.getContentType();
        // Multipart bodies cannot be forwarded raw, so the post keyword later uses GetPostArgs
        // instead of the byte stream.
        if (ct != null && ct.startsWith(MULTIPART)) multipart = true;
        System.out.println("Content-type: " + ct);

        // Open connection to Lasso Service
        LassoProto conn = open_connection();
        if (conn == null) {
            // Written straight to the output stream before returning, so the page is sent together
            // with the 504 status from the caller.
            response.getOutputStream().print("<html>\r<body><h1>Lasso Error</h1>Lasso Connector could not communicate with Lasso Service.<br>Invalid sock on initial open.</html><body>");
            return SOCKET_ERROR;
        }

        // One block object is reused for every read; read_block refills it on each pass.
        LPCommandBlock cmd = new LPCommandBlock();
        // The loop also ends when read_block returns anything other than READ_OK, for example if
        // the service closes the socket.
        while (sync == true && conn.read_block(cmd) == LassoProto.READ_OK) {
            switch (cmd.getCmd()) {
                case LPCommandBlock.cmdCloseReq : // end of the exchange
                    sync = false;
                    break;
                case LPCommandBlock.cmdGetParam : // Lasso Service asks for request parameters
                    // Running byte total for the reply: each parameter adds a 4-byte length marker
                    // plus its data length.
                    int param_data = 0;

                    int num_params = cmd.getParamCount();
                    // One slot per parameter in the order the service asked, including null slots,
                    // so the write loop below can index it from 0 to num_params.
                    Vector vpost = new Vector();
                    ByteBuffer post = null;

                    while (cmd.nextParam() == true) {
                        int kw = cmd.getParamKeyword();
                        int dl = cmd.getParamDataLen();
                        System.out.println(decodeInt(kw) + " [" + dl + "] " + RequestParams.toString(kw));

                        byte[] post_data = null;
                        // If r-post result, we have to get it now...
                        if (kw == RequestParams.PostKeyword) {
                            if (!multipart) {
                                ServletInputStream is = request.getInputStream();
                                // With an unknown length (-1) the whole body is read at once;
                                // otherwise an array of the declared length is filled by the loop
                                // below until read returns 0 or -1.
                                post_data = request.getContentLength() < 0 ? is.readAllBytes() : new byte[request.getContentLength()];

                                int bytesread = 0, totalread = 0;
                                while ((bytesread = is.read(post_data, totalread, post_data.length - totalread)) > 0) {
                                    totalread += bytesread;
                                }
                            } else {
                                try {
                                    // The multipart body is sent as a URL-encoded string; if
                                    // parsing fails, post_data stays null and the slot is sent
                                    // with a zero length.
                                    post_data = GetPostArgs(request).getBytes();
                                } catch (FileUploadException e) {
                                    _log("Error processing multipart/form-data", e);
                                    conn.log_message("Error processing multipart/form-data: " + e.getMessage());
                                }
                            }
                            // Added even when null, so later parameters keep their positions.
                            vpost.add(post_data);
                            if (post_data != null)
                                param_data += post_data.length;

                            // add the length marker
                            param_data += 4;
                            // Skips get_param, which throws for PostKeyword.
                            continue;
                        }

                        Object data_from_param = null;
                        try {
                            // Exceptions from get_param only mark the block with result code -1;
                            // the parameter is still sent, with a zero-length marker.
                            data_from_param = get_param(request, kw, cmd.getParamData());
                        } catch (ServletException e) {
                            // TODO Need to queue up errors and assign to specific result block
                            cmd.setResultCode(-1);
                            _log("Error in get_param()", e);
                        }

                        // get_param returns String values, which are turned into bytes with the
                        // platform default charset; a null becomes a zero-length entry.
                        if (data_from_param == null) {
                            post_data = null;
                        } else if (data_from_param instanceof String) {
                            post_data = ((String)data_from_param).getBytes();
                        } else if (data_from_param instanceof byte[]) {
                            post_data = (byte[])data_from_param;
                        }
                        
                        param_data += 4;
                        if (post_data != null) param_data += post_data.length;

                        vpost.add(post_data);
                    }
                    // Replies on a copy of the request block, whose data size is set to the exact
                    // buffer size.
                    LPCommandBlock send_cmd = new LPCommandBlock(cmd);
                    // Sized exactly: for values "ab" and null, param_data is (4+2)+4 = 10, and the
                    // buffer holds int 2, 'a', 'b', int 0.
                    post = ByteBuffer.allocate(param_data);

                    send_cmd.setDataSize(post.limit());

                    // Each parameter is written as a length marker followed by its bytes.
                    for (int i = 0; i < num_params; i++) {
                        // Empty and null values are both written as a length of 0 with no data
                        // bytes.
                        byte[] pdata = (byte[])vpost.get(i);
                        if (pdata != null && pdata.length != 0) {
                            // Set the bytearray length and then add it
                            post.putInt(pdata.length);
                            post.put(pdata);
                        } else {
                            post.putInt(0);
                        }
                    }

                    conn.send_block(send_cmd, post.array());
                    break;
                case LPCommandBlock.cmdPushData : // output data for the client
                    try {
                        int pos = 0;
                        if (send_http_headers == false) {
                            // Clears anything buffered so the status and headers parsed from the
                            // first push take effect.
                            response.reset();
                            // pos is the offset of the body after any header block, or 0 when the
                            // data has no HTTP header.
                            pos = setupHeaders(cmd.getData(), response);

                            // If we have an HTTP, then remove headers, else print out the whole thing;
                            // either way the response has begun, and later pushes only add to it.
                            send_http_headers = true;
                        }
                        // Writes the data from pos onward and flushes, so the client gets each
                        // push as it arrives.
                        response.getOutputStream().write(cmd.getData(), pos, cmd.getData().length - pos);
                        response.flushBuffer();
                    } catch (IOException e) {
                        // A write failure is only logged; the loop keeps reading blocks from the
                        // service.
                        _log("Error in cmdPushData", e);
                    }
                    break;
            }
        }

        // Closes the connection on every path that got past opening, whether the loop ended by
        // close request or failed read.
        release_connection(conn, true);

        // No push ever arrived, so the client got nothing; an error page is written and the caller
        // sends a 504.
        if (send_http_headers == false) {
            response.getOutputStream().print("<html><body><h1>Lasso Error</h1>Lasso Connector could not communicate with Lasso Service.<br>Failed to open connection.</html><body>");
            return SOCKET_ERROR;
        }
        return 1;
    }

    //
    // setupHeaders
    //  Pull out headers from the body of the HTTP client response
    //
    private int setupHeaders(byte[] data, HttpServletResponse response) throws IOException {
        // Look for the first HTTP
        if (data.length >= 4 && data[0] == 'H' && data[1] == 'T' && data[2] == 'T' && data[3] == 'P') {
            // Scanning starts after the "HTTP" prefix; startpos becomes the first byte after the
            // status line.
            int pos = 4;
            int len = data.length;
            int startpos = 0;
            // End of the first line; 0 until it has been found
            int end = 0;

            // Example: for "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\nbody", the \n at 16
            // ends the status line (end backs off to 15), the \n at 43 follows "\r\n\r", the
            // header text is bytes 17 to 39, and 44, the start of "body", is returned.
            while (pos < len) {
                if (data[pos] == '\n') {
                    // The first \n ends the status line, and any \r bytes before it are trimmed
                    // off.
                    if (end == 0) {
                        // Look for the end of the HTTP header
                        startpos = pos+1;
                        // Find the offset; jump to the left until \r is gone
                        end = pos;
                        while (end > 0 && data[end-1] == '\r') end--;

                        // Parse HTTP1/0 or HTTP/1.1
                        parseFirstLine(new String(data, 0, end), response);

                    } else if (data[pos-1] == '\r' && data[pos-2] == '\n' && data[pos-3] == '\r') {
                        // Start get the MIME string
                        parseMimeString(new String(data, startpos, Math.max((pos - startpos) - 3, 0)), response);

                        // Offset just past the blank line, where the body starts.
                        return pos + 1;
                    }
                }
                pos++;
            }

            // No CRLF blank line was found, so the caller writes the whole block, headers
            // included; a status already parsed from the first line stays set.
            return 0;
        }

        // Data without the HTTP prefix is treated as body only.
        return 0;
    }

    // parseFirstLine
    // Parses the HTTP1/0 or HTTP/1.1 statement
    protected void parseFirstLine(String data, HttpServletResponse response) throws IOException {
        int i;
        int start = 0;
        int end = 0;
        String version, message;

        // Search for the first space
        i = data.indexOf(' ');
        // For "HTTP/1.1 200 OK" the version is "HTTP/1.1"; the line must contain a space.
        version = data.substring(start, i);

        // Used only if no status text follows.
        String status = "200";
        message = "";

        // Skip spaces
        end = i+1;
        while(data.charAt(end) == ' ') end++;


        // Get the status code
        start = end;
        // The status runs up to the next space; with no further space, the rest of the line is the
        // status, as in "HTTP/1.1 404".
        end = data.indexOf(' ', start);
        if (end != -1) {
            status = data.substring(start, end);
            start = end+1;

            // Skip all of the spaces
            while (start < data.length() && data.charAt(start) == ' ') start++;

            //	Now get the message (all last statments)
            message = data.substring(start);
        } else {
            status = data.substring(start);
        }
        // Only the numeric status reaches the response; it must parse as an integer.
        response.setStatus(Integer.parseInt(status));
    }	// parseFirstLine()

    private void parseMimeString(String data, HttpServletResponse response) {
        // Parse fields
        StringTokenizer parse_fields = new StringTokenizer(data, "\r\n");
        String this_line;
        while (parse_fields.hasMoreTokens()) {
            this_line = parse_fields.nextToken();

            // Get the colon position, if it's > 0, then text exists before colon
            int cpos = this_line.indexOf(":");
            // Lines with no colon, or one at position 0, are dropped; addHeader keeps repeated
            // names such as Set-Cookie as separate headers.
            if (cpos > 0) {
                response.addHeader(this_line.substring(0, cpos).trim(), this_line.substring(cpos + 1).trim());
            }
        }
    }

    /**
    *  Internal Lasso Utility: GetAuth
    *
    *  @param request HttpServletRequest - the current request
    *  @return java.lang.String - the password of a basic authorization
    */
   protected String getAuth(HttpServletRequest request) {
       // Returns null for a missing or non-Basic header, "" for a malformed pair, otherwise the
       // text after the first colon.
       String header = request.getHeader("Authorization");

       // Matches the scheme case-insensitively, so "Basic " and "BASIC " both pass.
       if (header == null || !header.toUpperCase().startsWith("BASIC ")) {
           return null;
       }

       // Get encoded user and password, comes after "BASIC "
       String userpassEncoded = header.substring(6);

       // Stays "" if decoding throws, so the colon check below then returns "".
       String userpassDecoded="";
       try {
           userpassDecoded = B64Code.decode(userpassEncoded);
       }
       catch (IllegalArgumentException e) {
           // TODO We don't support non-base64 basic auths
       }
       if (userpassDecoded == null) {
           return null;
       }

       // Check that decoded is in correct format
       int p = userpassDecoded.indexOf(':');
       // "user:pw" gives "pw"; "user:" (colon is the last character) and text with no colon both
       // give "".
       if (p<0 || p>=userpassDecoded.length()-1)  {
           return "";
       }

       // Return just the password
       return userpassDecoded.substring(p+1);
   }

    /**
     *  Internal Lasso Utility: GetParam
     *
     *  Returns a portion of a request as a string. Keywords are four-character codes packed into an int.
     *
     *  @param request HttpServletRequest - the current request
     *  @param keyword int - the requested parameter
     *  @param lassoParam String - optional data sent along with the keyword
     *  @return java.lang.String
     */
    private String get_param(HttpServletRequest request, int keyword, String lassoParam) throws ServletException {
        // Every known keyword returns or throws from its own case; an unknown one falls through to
        // the exception below.
        String reparam = "";
        switch (keyword) {
            case RequestParams.PathArgKeyword :
                return request.getPathInfo();
            case RequestParams.UserAgentKeyword :
                return request.getHeader("User-Agent");
            case RequestParams.AuthorizationKeyword :
                return request.getHeader("Authorization");
            case RequestParams.ContentLength :
                // -1 when the length is unknown.
                return Integer.toString(request.getContentLength());
            case RequestParams.GetServletAttribute : // GET A VARIABLE FROM SERVLETCONTEXT
                // The attribute value is turned into text with toString; a missing attribute or an
                // empty name gives null.
                return lassoParam != null && lassoParam.length() > 0 ? Objects.toString(getServletContext().getAttribute(lassoParam), null) : null;
            case RequestParams.GetUseLocalFiles :
                // The local directory is handed to the service only while local files are enabled.
                return localfiles ? localdir : null;
            case RequestParams.ActionKeyword :
                throw new ServletException("GetParam: ActionKeyword not implemented");
            case RequestParams.ActionPathKeyword :
                throw new ServletException("GetParam: ActionPathKeyword not implemented");
            case RequestParams.ClientIPAddress :
                return request.getRemoteAddr();
            case RequestParams.FullRequestKeyword :
                // Rebuilds the request headers as "Name: value" lines ending in CRLF; for a
                // repeated header, getHeader gives only the first value.
                StringBuffer sb = new StringBuffer();
                Enumeration headers = request.getHeaderNames();

                while (headers.hasMoreElements()) {
                    String k = (String)headers.nextElement();
                    sb.append(k).append(": ").append(request.getHeader(k)).append("\r\n");
                }
                return sb.toString();
            case RequestParams.SessionErrorFile :
                // An unset or empty init parameter falls back to "error.lasso".
                reparam = getInitParameter(CONFIG_PARAM_ERRORFILE);
                if (reparam == null || reparam.length()  == 0) {
                    reparam = "error.lasso";
                }
                return reparam;
            case RequestParams.WebFileData :
                // A null stream means the resource path is not in the web application, which is
                // reported as a ServletException.
                InputStream is = getServletContext().getResourceAsStream(lassoParam);
                if (is == null) {
                    throw new ServletException("Resource not found: "+lassoParam);
                }
                // Try-with-resources on the existing variable closes the stream on both return and
                // exception.
                try (is) {
                    // The buffer is sized from available(), and reading stops when it is full or
                    // when read returns 0 or -1.
                    byte[] fileBytes = new byte[is.available()];
                    int read_len, len = 0;
                    StringBuffer bytes = new StringBuffer();

                    while (true) {

                        read_len = is.read(fileBytes, len, (fileBytes.length - len));

                        if (read_len > 0) {
                            len += read_len;
                            // Each chunk is decoded with the platform default charset and appended
                            // in order.
                            bytes.append(new String(fileBytes, len - read_len, read_len));
                        }
                        else {
                            break;
                        }

                    }
                    return bytes.toString();
                } catch (IOException e) {
                    _log("Error while reading file data", e);
                }

                // Reached only after an IOException; the caller sends a zero-length value.
                return null;
            case RequestParams.ResolveFilePath :
                // getRealPath has no regard for whether the file actually exists.
                return getServletContext().getRealPath(lassoParam);
            case RequestParams.SetServletAttribute : // SET A VARIABLE IN SERVLETCONTEXT
                // The keyword and parameter should relay through this variable
                if (lassoParam != null && lassoParam.length() > 0) {
                    // Splits at the first '=', so "a=b=c" stores "b=c" under "a"; text without '='
                    // sets nothing.
                    int ix = lassoParam.indexOf('=');
                    if (ix != -1) {
                        getServletContext().setAttribute(lassoParam.substring(0, ix), lassoParam.substring(ix+1));
                    }
                }
                // Nothing to return, so the service gets a zero-length value.
                return null;
            case RequestParams.SessionRootPath :
                // Directory part of the request URI
                String uri = request.getRequestURI();
                if (uri != null && uri.length() != 0) {
                    // "/app/dir/page.lasso" gives "/app/dir", and "/page.lasso" gives "" because
                    // the slash is at index 0; a null or empty URI gives "/".
                    int slash = uri.lastIndexOf('/');
                    if (slash > -1) {
                        uri = uri.substring(0, slash);
                    }
                    return uri;
                }
                return "/";
            case RequestParams.AddressKeyword :
                return request.getRemoteHost();
            case RequestParams.ContentType :
                String content_type = request.getContentType();
                if (content_type != null) {
                    // Drops parameters such as the charset, so "text/html; charset=UTF-8" becomes
                    // "text/html".
                    int isep = content_type.indexOf(';');
                    if (isep > -1) {
                        content_type = content_type.substring(0, isep);
                    }
                }
                return content_type;
            case RequestParams.FromUser :
                return request.getRemoteUser();
            case RequestParams.SearchArgKeyword :
                return request.getQueryString();
            case RequestParams.CookiesKeyword :
                return request.getHeader("Cookie");
            case RequestParams.MethodKeyword :
                return request.getMethod();
            case RequestParams.PasswordKeyword :
                return getAuth(request);
            case RequestParams.PostKeyword :
                throw new ServletException("Error in get_param: PostKeyword param not yet implemented");
            case RequestParams.ReferrerKeyword :
                // The misspelled header name is tried before the standard "Referer".
                reparam = request.getHeader("Referrer");
                if (reparam == null) {
                    reparam = request.getHeader("Referer");
                }
                return reparam;
            case RequestParams.ScriptName :
                // "/index.lasso" becomes "index.lasso"; a path without a leading slash is returned
                // as is.
                return request.getServletPath().substring(request.getServletPath().startsWith("/") ? 1 : 0); // Strip leading /
            case RequestParams.ServerName :
                return request.getServerName();
            case RequestParams.ServerPort :
                return Integer.toString(request.getServerPort());
            case RequestParams.UserKeyword :
                return request.getRemoteUser();
            }
        // The keyword is printed as its four packed characters.
        throw new ServletException("Unknown Request Parameter: " + decodeInt(keyword));
    }

    //---------------------------------------------------------------------
    // Open socket connection to lasso service
    //---------------------------------------------------------------------
    private LassoProto open_connection() {
        // Stays null when the constructor throws, and lasso_handler treats that as a failed open.
        LassoProto conn = null;

        String host = null;
        int port = 0;
        int timeout = 0;

        // Init parameters are read again on every request, not cached.
        host = getInitParameter(CONFIG_PARAM_HOST);
        if (host == null || host.length() == 0) {
            host = DEFAULT_HOST;
        }
        String sport = getInitParameter(CONFIG_PARAM_PORT);
        if (sport != null && sport.length() > 0) {
            port = Integer.parseInt(sport);
        }
        // A missing, empty or zero port uses DEFAULT_PORT, 14550.
        if (port == 0) {
            port = DEFAULT_PORT;
        }
        String stimeout = getInitParameter(CONFIG_PARAM_TIMEOUT);
        if (stimeout != null && stimeout.length() > 0) {
            timeout = Integer.parseInt(stimeout);
        }
        // Likewise, a zero timeout uses DEFAULT_TIMEOUT, 5000.
        if (timeout == 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        // Attempt to use local files rather than passing them over all the time
        String slocalfiles = getInitParameter(CONFIG_PARAM_LOCALFILES);
        // Changes the shared instance field, so the setting applies to all later requests as well.
        if (slocalfiles != null && slocalfiles.equalsIgnoreCase("false")) {
            localfiles = false;
        }

        if (localfiles) {
            String slocaldir = getInitParameter(CONFIG_PARAM_LOCALDIR);
            if (slocaldir != null) {
                localdir = slocaldir;
            }
        }

        System.out.println(">>> Connecting to " + host + ":" + port + " w/timeout: " + timeout);
        try {
            // Both failure types are logged and leave conn null.
            conn = new LassoProto(host, port, timeout);
        } catch (UnknownHostException e) {
            _log("Unknown host", e);
        } catch (IOException e) {
            _log("Could not connect to Lasso Service", e);
        }

        return conn;
    }

    // Release a connection
    private static void release_connection(LassoProto conn, boolean abort) {
        // The abort flag is passed in, but the connection is closed the same way either way.
        try {
            conn.close();
        } catch (IOException e) {
            // A close failure is only logged; the request result is already decided.
            _log("Error while closing Lasso connection", e);
        }
        System.out.println("<<< Done.");
    }

    //---------------------------------------------------------------------
    // POST data
    //---------------------------------------------------------------------
    String GetPostArgs(HttpServletRequest request) throws FileUploadException
    {
         // Collects the parts as name=value pairs joined by '&', in the order parseRequest returns
         // them.
         StringBuffer sb = new StringBuffer();

      // Create a new file upload handler
         DiskFileUpload upload = new DiskFileUpload();
      // maximum allowed size of the request

         String maxSize = getInitParameter(CONFIG_PARAM_MAXFILESIZE);
         // Applied only when the init parameter is set; it must parse as an integer.
         if( maxSize != null ) upload.setSizeMax(Integer.parseInt(maxSize));
      // every upload goes to disk, so that the service finds it at -upload.realname
         upload.setSizeThreshold(-1);
         String uploadPath = getInitParameter(CONFIG_PARAM_UPLOADPATH);
         // Without an uploadpath init parameter, the library's default temporary location is used.
         if( uploadPath != null ) upload.setRepositoryPath(uploadPath);

      // Parse the request
         List items = upload.parseRequest(request); // get a list of all fileUpload objects.

      // Process the uploaded items
         Iterator iter = items.iterator();

         while (iter.hasNext())
         {
             // Adds '&' between items, never before the first one.
             if (sb.length() > 0)
                 sb.append('&');

            DefaultFileItem item = (DefaultFileItem) iter.next();

            // Form fields become encoded pairs, so field "a" with value "x y" gives "a=x+y".
            if (item.isFormField())
               sb.append(EncodeURL(item.getFieldName())).append('=').append(EncodeURL(item.getString()));
            else {
               // Each file is described by its stored path, client file name, content type, size
               // and field name, not by its contents.
               sb.append("-upload.realname=").append(EncodeURL(item.getStoreLocation().getAbsolutePath()));
               sb.append("&-upload.name=").append(EncodeURL(item.getName()));
               sb.append("&-upload.type=").append(EncodeURL(item.getContentType()));
               sb.append("&-upload.size=").append(item.getSize());
               sb.append("&-upload.fieldname=").append(EncodeURL(item.getFieldName()));
               sb.append("&-upload2.fieldname=").append(item.getFieldName()); // Always leave this unencoded.
            }
        }
      return sb.toString();
    }

    private String EncodeURL(String s)
    {
        // Null becomes "", so missing names or types still produce a "key=" pair.
        if (s == null)
            return "";

        try {
            // Form-style encoding: spaces become '+' and reserved characters become %XX in UTF-8.
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Default to unencoded text if there is an exception
        }
        return s;
    }

    //---------------------------------------------------------------------
    // Misc
    //---------------------------------------------------------------------
    private static void _log(String msg, Throwable e) {
        // The message goes to standard output, and the stack trace from printStackTrace goes to
        // standard error.
        System.out.println(msg);
        if (e != null) {
            e.printStackTrace();
        }
    }

    private static String decodeInt(int keyword) {
        // Unpacks the int high byte first; the bytes 'p','a','t','h' packed in that order give
        // "path".
        return new String(new byte[] {
                (byte)(keyword >> 24),(byte)(keyword >> 16),(byte)(keyword >> 8),(byte)keyword
        });
    }

    /**
     * Dumps the path-related request values and the names of the context attributes to standard
     * output.
     */
    private void debugReq(HttpServletRequest request) {
        System.out.println("getPathInfo: " + request.getPathInfo());
        System.out.println("getPathTranslated: "  + request.getPathTranslated());
        System.out.println("getRequestURI: "  + request.getRequestURI());
        System.out.println("getRequestURL: "  + request.getRequestURL());
        System.out.println("getServletPath: "  + request.getServletPath());
        System.out.println("getServletContextName: "  + getServletContext().getServletContextName());
        System.out.println("getRealPath('/'): "  + getServletContext().getRealPath("/"));
        System.out.println("getRealPath('test.lasso'): "  + getServletContext().getRealPath("test.lasso"));

        // Prints attribute names only, not their values.
        Enumeration e = getServletContext().getAttributeNames();
        while (e.hasMoreElements())
        {
            Object l = e.nextElement();

            System.out.println("Init: " +l);
        }

    }

    /**
     * Running the class directly only prints an install hint; the servlet is driven by the
     * container.
     */
    public static void main(String[] args) {
        System.out.println("To install Lasso Connector for J2EE Web Server, place this file in your web application WEB-INF/lib directory");
    }
}
