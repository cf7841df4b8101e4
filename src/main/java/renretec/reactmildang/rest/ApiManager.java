/*
 * Builds one Retrofit client for the server's API and hands out calls to its version check.
 * getInstance creates the client on first use, under a lock, so every caller shares it.
 * retroCheckAppVersion returns an unstarted Call, which the caller runs. Answers to enqueued calls
 * are delivered through mainHandler onto the main looper.
 */
package renretec.reactmildang.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import renretec.reactmildang.data.Constant;
import renretec.reactmildang.data.MildangData;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ApiManager {
    private static ApiManager instance;
    private final MildangApi api;

    interface MildangApi {
        /**
         * Resolved against API_URL, so the request goes to api/checkAppVersion with the three
         * values as query parameters; Retrofit leaves out a parameter that is null.
         */
        @GET("checkAppVersion")
        Call<MildangData> checkAppVersion(@Query("appVersion") String appVersion,
                                          @Query("webVersion") String webVersion,
                                          @Query("appType") String appType);
    }

    private ApiManager() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(Constant.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                // Answers reach the main thread, as Retrofit does it on a device
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(MildangApi.class);
    }

    /**
     * synchronized keeps two threads from both seeing null and building two clients.
     */
    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    public Call<MildangData> retroCheckAppVersion(String appVersion, String webVersion, String appType) {
        return api.checkAppVersion(appVersion, webVersion, appType);
    }
}
