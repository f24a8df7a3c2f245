package tech.torvotec.securityapp.api;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import tech.torvotec.securityapp.api.model.CheckVisitorResponse;

import java.util.Map;

/**
 * Endpoint definitions; Retrofit builds the implementation from these annotations.
 */
public interface ApiService {

    /**
     * Check if a visitor's phone number is already registered in the system.
     */
    @FormUrlEncoded
    @POST("https://visitors-api.example/api/v1/" + "check_number_status")
    Call<CheckVisitorResponse> checkNumberStatus(
            @Field("phone_number") String mobileNo,
            @HeaderMap Map<String, String> headers

    );
}
