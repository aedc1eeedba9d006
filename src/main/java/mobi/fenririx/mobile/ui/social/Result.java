/*
 * Holds the three token strings of an OAuth log-in, fixed at construction and exposed as public
 * final fields.
 */
package mobi.fenririx.mobile.ui.social;

/**
 * The tokens an OAuth log-in hands back.
 */
public class Result {
    public final String accessToken;
    public final String tokenType;
    public final String refreshToken;

    public Result(String accessToken, String tokenType, String refreshToken) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
    }
}
