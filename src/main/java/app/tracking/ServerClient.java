package app.tracking;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import app.tracking.core.api.ApiService;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The connection to the app's server. Every request carries the AdController's app id and login
 * mode as headers.
 */
public class ServerClient {
    public enum Mode { MODE_CONNECT }

    public final Object callbacks;
    public final OkHttpClient httpClient;
    public Retrofit retrofit;
    public Mode mode;
    /** Given by the server's answer. */
    public String session;

    public ServerClient(Context context, final AdController adController) {
        this.callbacks = adController;
        httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder()
                        .header("App-Id", String.valueOf(adController.appId))
                        .header("Login-Mode", String.valueOf(adController.loginMode)).build());
            }
        }).build();
    }

    /**
     * Tells the server the user's id and session, once a connection has made the client.
     */
    public void scheduleUpdateUserID() {
        if (retrofit == null)
            return;
        retrofit.create(ApiService.class).updateUserID(session).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d("ServerClient", "updateUserID: " + response.code());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d("ServerClient", "updateUserID failed: " + t);
            }
        });
    }
}
