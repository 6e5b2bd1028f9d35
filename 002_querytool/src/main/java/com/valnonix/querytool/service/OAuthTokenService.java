/*
 * Obtains OAuth client-credentials access tokens from the licensing server and caches them for the
 * bearer-authenticated calls in LicenseService. getAccessToken returns the cached token until
 * shortly before its stated expiry, and otherwise goes through requestTokenWithRetry. That method
 * calls requestToken up to three times, with growing pauses after connectivity failures, and stops
 * at once when the credentials are rejected. requestToken posts a Basic-authenticated form request
 * and turns the reply into a CachedToken or a typed exception. licensingUrl lets every licensing
 * URL be rebased through a system property.
 */
package com.valnonix.querytool.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.querytool.exception.AuthenticationException;
import com.valnonix.querytool.exception.ConnectivityException;
import com.valnonix.querytool.exception.OAuthException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthTokenService {
    private static final Logger logger = LoggerFactory.getLogger(OAuthTokenService.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** Base of the licence server's URLs, replaced by the licensing.url system property when set. */
    private static final String DEFAULT_LICENSING_URL = "https://licensing.example";
    private static final String OAUTH_TOKEN_URL = "https://licensing.example/ords/admin/oauth/token";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Static, so every instance shares one cached token, while the lock taken by getAccessToken
     * belongs to each instance separately.
     */
    private static final AtomicReference<CachedToken> cachedToken = new AtomicReference<>();

    /**
     * Gets a valid access token. Returns a cached one if still valid,
     * otherwise fetches a new one.
     * 
     * @return The access token.
     * @throws OAuthException if it fails to obtain a token.
     */
    public synchronized String getAccessToken() throws OAuthException {
        CachedToken current = cachedToken.get();
        // expiresAt already includes a 300-second margin, so a token is dropped before the server
        // would refuse it.
        if (current != null && Instant.now().isBefore(current.expiresAt)) {
            logger.debug("Using cached OAuth token.");
            return current.accessToken;
        }

        logger.info("OAuth token expired or missing. Requesting new token...");
        CachedToken newToken = requestTokenWithRetry();
        cachedToken.set(newToken);
        return newToken.accessToken;
    }

    /**
     * Clears the cache before fetching, so a fresh token is requested even when the cached one has
     * not yet expired; it throws the same exceptions as getAccessToken.
     */
    public synchronized void refreshToken() throws OAuthException {
        cachedToken.set(null);
        getAccessToken();
    }

    private static CachedToken requestTokenWithRetry() throws OAuthException {
        int attempts = 0;
        int maxAttempts = 3;
        ConnectivityException lastException = null;

        while (attempts < maxAttempts) {
            try {
                return requestToken();
            } catch (ConnectivityException e) {
                attempts++;
                lastException = e;
                logger.warn("Connectivity issue on attempt {}/{} for OAuth token. Message: {}", attempts, maxAttempts,
                        e.getMessage());

                if (attempts < maxAttempts) {
                    // The first failure waits 1000 ms and the second 2000 ms; after the third
                    // there is no pause and the loop ends, so at most 3 seconds are spent waiting.
                    long backoff = 1000 * (long) Math.pow(2, attempts - 1);
                    try {
                        logger.info("Retrying in {}ms...", backoff);
                        Thread.sleep(backoff);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and carries on without waiting, so an
                        // interrupted thread still makes its remaining attempts.
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (AuthenticationException e) {
                // 401/403 are not retried, fail fast
                throw e;
            }
        }

        // Reached only after three connectivity failures, with the last one as the cause.
        throw new OAuthException("Failed to obtain OAuth token after " + maxAttempts + " attempts",
                lastException);
    }

    private static CachedToken requestToken() throws OAuthException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost request = new HttpPost(licensingUrl(OAUTH_TOKEN_URL));

            // Set Basic Auth Header
            String auth = CLIENT_ID + ":" + CLIENT_SECRET;
            String encodedAuth = Base64.getEncoder()
                    .encodeToString(auth.getBytes(StandardCharsets.UTF_8));
            request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + encodedAuth);

            // Set Form Body
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded");
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("grant_type", "client_credentials"));
            request.setEntity(new UrlEncodedFormEntity(params));

            // A response handler may only throw IOException or HttpException, so the typed
            // failures are wrapped in IOException here and unwrapped by cause in the catch below.
            return client.execute(request, response -> {
                try {
                    int status = response.getCode();
                    String body = EntityUtils.toString(response.getEntity());

                    if (status == 200) {
                        JsonNode root = objectMapper.readTree(body);
                        // get returns null for an absent field, and the call on it then throws
                        // inside the handler. That exception is wrapped as IOException, becomes a
                        // ConnectivityException below, and is therefore retried.
                        String token = root.get("access_token").asText();
                        long expiresIn = root.get("expires_in").asLong();
                        logger.info("Successfully obtained new OAuth token. Expires in {} seconds.", expiresIn);
                        return new CachedToken(token, expiresIn);
                    } else if (status == 401 || status == 403) {
                        throw new AuthenticationException(
                                "Cloud server rejected credentials (HTTP " + status + ")");
                    } else {
                        throw new ConnectivityException(
                                "Server returned error status: " + status, null);
                    }
                } catch (Exception e) {
                    if (e instanceof OAuthException) {
                        throw new IOException(e); // Wrap it to pass through the handler
                    }
                    throw new IOException("Error processing OAuth response", e);
                }
            });

        } catch (IOException e) {
            // Rejected credentials come out as AuthenticationException so the retry loop fails
            // fast; any other server status comes out as ConnectivityException so it is retried.
            if (e.getCause() instanceof AuthenticationException) {
                throw (AuthenticationException) e.getCause();
            }
            if (e.getCause() instanceof ConnectivityException) {
                throw (ConnectivityException) e.getCause();
            }
            // Any other IO issue is a connectivity issue
            throw new ConnectivityException(
                    "Network error while reaching OAuth server: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityException("Unexpected error during OAuth sequence",
                    e);
        }
    }

    /**
     * The given licence server URL with its https://licensing.example base replaced by the
     * licensing.url system property, read on each call, so that runs and tests can point
     * licensing at a server on this machine.
     */
    static String licensingUrl(String url) {
        // Cuts off exactly as many leading characters as the default base has, without checking
        // the prefix, so the argument must begin with that base for the path to survive intact.
        return System.getProperty("licensing.url", DEFAULT_LICENSING_URL)
                + url.substring(DEFAULT_LICENSING_URL.length());
    }

    static class CachedToken {
        final String accessToken;
        final Instant expiresAt;

        CachedToken(String accessToken, long expiresInSeconds) {
            this.accessToken = accessToken;
            // Subtract 5 minutes for safety buffer
            this.expiresAt = Instant.now().plusSeconds(expiresInSeconds).minusSeconds(300);
        }
    }
}
