/*
 * Retrofit endpoints resolved against the selected base URL: the file list, the PIN check and
 * logout. downloadFile instead takes a full URL, such as a file's downloadUrl, and ignores the
 * base.
 */
package com.app.rxgoldwebservice;

import com.app.rxgoldwebservice.response.OVPNFilesResponse;
import com.app.rxgoldwebservice.response.PinExpiryResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The VPN provider's API.
 */
public interface ApiService {
    @GET("files")
    Call<OVPNFilesResponse> getFiles();

    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    @GET("pins/{pin}")
    Call<PinExpiryResponse> checkPinExpiry(@Path("pin") String pin);

    @POST("logout")
    Call<ResponseBody> logout(@Query("pin") String pin);
}
