package app.tracking.core.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {
    @GET("connect")
    Call<String> connect();

    @GET("user")
    Call<String> updateUserID(@Query("session") String session);
}
