package com.etsy.alittle.android.error;

import com.etsy.alittle.android.app.AppInstance;

import lombok.Getter;
import lombok.ToString;

/**
 * Wrapper for an API error response.
 */
@ToString
public class ApiException<T> {

    /**
     * status HTTP de l'erreur.
     */
    @Getter
    private Integer statusCode;

    /**
     * message d'erreur.
     */
    @Getter
    private String message;

    /**
     * code erreur.
     */
    @Getter
    private ApiError error;

    /**
     * composants de l'erreur
     */
    @Getter
    private String details;

    @Getter
    private String errorMessage;

    @Getter
    private T response;

    /**
     * Create a new APIException
     *
     * @param statusCode  the status code
     * @param error       the API response error
     */
    public ApiException(final Integer statusCode, final ApiError error, final String details, final String errorMessage, final T response) {
        this.statusCode = statusCode;
        // The user-facing message is resolved once, at construction, from the error's string
        // resource. A null error throws here, so pass NONE rather than null.
        this.message = buildErrorMessage(error);
        this.error = error;
        this.details = details;
        this.errorMessage = errorMessage;
        this.response = response;
    }

    /**
     *  construit une nouvelle erreur Api
     * @param statusCode code HTTP de l'erreur
     * @param intCode code retour du WS
     * @return l'exception
     */
    public static <T> ApiException<T> newException(Integer statusCode, Integer intCode, String details, String errorMessage, T response) {
        // The raw web service code becomes an ApiError, so unknown codes become NONE and not null.
        // A null intCode throws on unboxing.
        return new ApiException<>(statusCode, ApiError.buildError(intCode), details, errorMessage, response);
    }

    /**
     * transforme l'erreur API en exception
     * @return l'exception
     */
    public Exception getException() {
        // The text comes from the Lombok toString, so it lists every field, including the
        // response.
        return new Exception(this.toString());
    }

    private static String buildErrorMessage(ApiError apiError) {
        // This needs the application context to be initialised before any ApiException is built.
        return AppInstance.getContext().getString(apiError.getRes());
    }
}
