/*
 * Holds the integer keywords that name request parameters and turns a keyword back into the name
 * of its constant. Every member is static, and the private constructor keeps the class from being
 * instantiated, so callers use the constants and toString directly. Each value is a four-character
 * code packed into one int. Every value is distinct, which the switch in toString needs.
 */
package com.calnelia.lassopro;

public class RequestParams {
    private RequestParams() {}
    
    // define request parameters
    // (four-character ASCII codes packed big-endian into an int, see DescToInt)
    public static final int PathArgKeyword      = 757935405;
    public static final int SearchArgKeyword    = 1801875314;
    public static final int UserKeyword         = 1970496882;
    public static final int PasswordKeyword     = 1885434739;
    public static final int FromUser            = 1718775157;
    public static final int AddressKeyword      = 1633969266;
    public static final int PostKeyword         = 1886352244;
    public static final int MethodKeyword       = 1835365480;
    public static final int ServerName          = 1937141357;
    public static final int ServerPort          = 1937141876;
    public static final int ScriptName          = 1935896173;
    public static final int ContentType         = 1668577648;
    public static final int ContentLength       = 1129080174;
    public static final int ReferrerKeyword     = 1919247986;
    public static final int UserAgentKeyword    = 1097297524;
    public static final int ActionKeyword       = 1264673652;
    public static final int ActionPathKeyword   = 1264676980;
    public static final int ClientIPAddress     = 1264806256;
    public static final int FullRequestKeyword  = 1265005169;
    public static final int ResolveFilePath     = 1383286352;
    public static final int CookiesKeyword      = 1802464121;
    public static final int IndexFile           = 1349089382;
    public static final int SessionRootPath     = 1397781608;
    public static final int SessionErrorFile    = 1348825702;
    public static final int SessionNoAccessFile = 1349411174;
    public static final int SessionLogFile      = 1349281638;
    public static final int SessionSiteName     = 1399420005;
    public static final int GetUseLocalFiles    = 1196191587;
    public static final int WebFileData         = 1382893164;
    public static final int AuthorizationKeyword = 1098204776;
    public static final int GetServletAttribute  = 1195471986;
    public static final int SetServletAttribute  = 1396798578;

    /**
     * Packs four characters into one int, with the first character in the top byte and the last in
     * the bottom byte. Each char is first narrowed to its low 8 bits by the byte cast. For ASCII
     * input such as 'A','B','C','D' the result is 0x41424344.
     */
    private static int DescToInt(char _a, char _b, char _c, char _d) {
        return (((byte) _a) << 24) |
               (((byte) _b) << 16) |
               (((byte) _c) << 8) |
               (byte) _d;
    }

    /**
     * Returns the constant's name for any keyword defined above and a fixed text for every other
     * int, including 0, so it can be called on a keyword from any source without throwing.
     */
    public static String toString(int keyword) {
        switch (keyword) {
        case PathArgKeyword      : return "PathArgKeyword";
        case SearchArgKeyword    : return "SearchArgKeyword";
        case UserKeyword         : return "UserKeyword";
        case PasswordKeyword     : return "PasswordKeyword";
        case FromUser            : return "FromUser";
        case AddressKeyword      : return "AddressKeyword";
        case PostKeyword         : return "PostKeyword";
        case MethodKeyword       : return "MethodKeyword";
        case ServerName          : return "ServerName";
        case ServerPort          : return "ServerPort";
        case ScriptName          : return "ScriptName";
        case ContentType         : return "ContentType";
        case ContentLength       : return "ContentLength";
        case ReferrerKeyword     : return "ReferrerKeyword";
        case UserAgentKeyword    : return "UserAgentKeyword";
        case ActionKeyword       : return "ActionKeyword";
        case ActionPathKeyword   : return "ActionPathKeyword";
        case ClientIPAddress     : return "ClientIPAddress";
        case FullRequestKeyword  : return "FullRequestKeyword";
        case ResolveFilePath     : return "ResolveFilePath";
        case CookiesKeyword      : return "CookiesKeyword";
        case IndexFile           : return "IndexFile";
        case SessionRootPath     : return "SessionRootPath";
        case SessionErrorFile    : return "SessionErrorFile";
        case SessionNoAccessFile : return "SessionNoAccessFile";
        case SessionLogFile      : return "SessionLogFile";
        case SessionSiteName     : return "SessionSiteName";
        case GetUseLocalFiles    : return "GetUseLocalFiles";
        case WebFileData         : return "WebFileData";
        case AuthorizationKeyword: return "AuthorizationKeyword";
        case GetServletAttribute : return "GetServletAttribute";
        case SetServletAttribute : return "SetServletAttribute";
        // Reached by any int that matches none of the constants; every unknown keyword maps to
        // this same text.
        default                  : return "(Unknown Keyword)";
        }
    }
}
