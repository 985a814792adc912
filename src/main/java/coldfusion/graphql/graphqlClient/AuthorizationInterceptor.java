package coldfusion.graphql.graphqlClient;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the config's headers to every request of the HTTP client it is added to, the WebSocket
 * upgrade included. A null map adds none.
 */
public class AuthorizationInterceptor implements Interceptor {

    private final Map headers;

    public AuthorizationInterceptor(Map headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        if (headers != null) {
            for (Object header : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) header;
                requestBuilder.addHeader(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return chain.proceed(requestBuilder.build());
    }
}
