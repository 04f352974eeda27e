package app.api;

import com.bradania.android.sdk.Public.Model.UserLocation;

import app.config.Config;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import permission.PermissionChecker;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.concurrent.TimeUnit;

/**
 * Retrofit client of the SDK's server: config download, IP location and the JSON uploads.
 */
public class ApiClient {

    public interface Service {
        @POST
        Call<ResponseBody> post(@Url String url, @Body RequestBody body);

        @GET
        Call<Config> getConfig(@Url String url);

        @GET("userLocation")
        Call<UserLocation> getUserLocation();
    }

    private static ApiClient instance;

    private final String baseUrl;

    public final Service service;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    /** Built again when the server setting has changed since the last call. */
    public static synchronized ApiClient getInstance() {
        String baseUrl = PermissionChecker.serverUrl() + "/";
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }
}
