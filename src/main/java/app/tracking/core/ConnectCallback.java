package app.tracking.core;

import java.io.IOException;

import app.tracking.AdController;
import app.tracking.ServerClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands the server's answer, or the failure, to the client's AdController.
 */
public class ConnectCallback implements Callback<String> {
    public final ServerClient client;

    public ConnectCallback(ServerClient client) {
        this.client = client;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        try {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code());
            ((AdController) client.callbacks).onAnswer(client, response.body());
        } catch (IOException e) {
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        ((AdController) client.callbacks).onFailure();
    }
}
