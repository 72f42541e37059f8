/*
 * Retrofit declaration of one POST to the sync endpoint, emitted as an Observable whose response
 * has no body type.
 */
package ua.in.citybus.networking;

import retrofit2.Response;
import retrofit2.http.POST;

import io.reactivex.Observable;

public interface SyncApi {
    @POST("sync?v=115")
    Observable<Response<Void>> sync();
}
