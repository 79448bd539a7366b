// Replacement server for the app's tests: OAuth token grants and the feature flags boot call.
package marketstub;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class AuthApi {

    static void register(Router r, State s) {
        // TokenDAO: form POST, answer read into entity/auth/Token
        r.post("/oauth/v2/token", req -> token(req, s));
        // ConfigsDAO: flat object of flags
        r.get("/features/boot", req -> s.seed("flags"));
        // GoogleSignInService: Google's exchange (www.googleapis.com) of a server auth code for the access token of the linked account
        r.post("/oauth2/v4/token", req -> {
            String code = req.param("code");
            // Google's token endpoint also requires client_id, client_secret and redirect_uri, and
            // it returns a new access token with expires_in. This stub reads only code and hands
            // that code back as the access token.
            return s.where("users", u -> code != null && code.equals(u.path("social").path("google").asText(null))).isEmpty()
                    ? oauthError("invalid_grant", "Bad Request") : Res.obj("access_token", code, "token_type", "Bearer");
        });
    }

    private static Object token(Req req, State s) {
        String grant = req.param("grant_type", "");
        String scope = req.param("scope", "user subscribe");
        ObjectNode user;
        if (grant.equals("password")) {
            user = s.userByLogin(req.param("username"));
            if (user == null || !user.path("password").asText().equals(req.param("password"))) {
                return oauthError("invalid_grant", "Invalid username and password combination");
            }
        } else if (grant.equals("refresh_token")) {
            Integer id = s.takeRefreshToken(req.param("refresh_token"));
            if (id == null || s.get("users", id) == null) {
                return oauthError("invalid_grant", "Invalid refresh token");
            }
            user = s.get("users", id);
        } else if (grant.endsWith("/facebook_access_token") || grant.endsWith("/google_access_token")) {
            String provider = grant.endsWith("/facebook_access_token") ? "facebook" : "google";
            String accessToken = req.param("access_token");
            user = s.where("users", u -> accessToken != null && accessToken.equals(u.path("social").path(provider).asText(null)))
                    .stream().findFirst().orElse(null);
            if (user == null) {
                return oauthError("invalid_grant", "No account linked to this " + provider + " token");
            }
        } else {
            return oauthError("unsupported_grant_type", "Unsupported grant type " + grant);
        }
        return s.issueToken(user.get("id").asInt(), scope);
    }

    private static Res oauthError(String error, String description) {
        return Res.json(400, Res.obj("error", error, "error_description", description));
    }
}
