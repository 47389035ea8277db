/*
 * Builds the Retrofit services for ApiService. retrofit() reads the base URL property on each
 * call, so a changed property reaches services created afterwards but not those already built.
 * createService puts an OkHttp client, with an optional Basic authorization header, into that
 * Retrofit. Converters are tried in order: the raw Response converter first, Gson for every other
 * type.
 */
package com.quamevio.sdk.api;

import android.text.TextUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. The base URL is a setting: the system property
 * {@link #BASE_URL_PROPERTY}, with a localhost default.
 */
public class ApiServiceGenerator {

    /**
     * Read again by every retrofit() call; Host sets it to the stub server's API URL.
     */
    public static final String BASE_URL_PROPERTY = "quamevio.api.url";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/api/";

    /**
     * Hands a {@code Response<ResponseBody>} answer over with its body read, as Gson cannot build
     * one by reflection.
     */
    private static final Converter.Factory RESPONSE_CONVERTER = new Converter.Factory() {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Returning null passes every other type on to the next factory, Gson.
            if (getRawType(type) != Response.class) {
                return null;
            }
            return new Converter<ResponseBody, Response<ResponseBody>>() {
                @Override
                public Response<ResponseBody> convert(ResponseBody body) throws IOException {
                    // Reads the whole body into an in-memory copy with the same content type, so
                    // it can still be read after the original body is closed.
                    return Response.success(ResponseBody.create(body.contentType(), body.bytes()));
                }
            };
        }
    };

    public static Retrofit retrofit() {
        // The order of the factories matters: Gson accepts any type and would otherwise claim
        // Response as well.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
                .addConverterFactory(RESPONSE_CONVERTER)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Every request of the service carries the credentials as Basic authorization; without a
     * user name none is sent.
     */
    public static <S> S createService(Class<S> serviceClass, String username, String password) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // An empty or null user name adds no interceptor, so requests go out without
        // authorization.
        if (!TextUtils.isEmpty(username)) {
            // A null password is sent as empty.
            final String credentials = Credentials.basic(username, password == null ? "" : password);
            client.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request().newBuilder()
                            .header("Authorization", credentials)
                            .build();
                    return chain.proceed(request);
                }
            });
        }
        // Each call builds a new Retrofit and client; newBuilder keeps the base URL and converters
        // and swaps in this client.
        return retrofit().newBuilder().client(client.build()).build().create(serviceClass);
    }
}
