package com.ralbedor.guard.n1.api;

public abstract class GuardApiClientKt {
    /**
     * Message falls back to the class name when absent; only RequestNotSentException is flagged as
     * not sent.
     */
    public static final ApiResult$Err asNetworkErr(Exception exception) {
        String message;
        String ex = exception.getMessage();
        if (ex != null) {
            message = ex;
        } else {
            message = exception.getClass().getSimpleName();
        }
        boolean notSent = exception instanceof RequestNotSentException;
        return new ApiResult$Err(-1, message, null, null, null, notSent, 28);
    }
}
