/*
 * Builds the text logged for a request parameter: null and most objects are rendered by toString,
 * but an AppCalculationDataRequest stored to S3 is logged through a copy whose calculation data is
 * cut to at most 1,024,000 UTF-8 bytes. Any exception leaves through sneakyThrow unwrapped.
 */
package com.rallalin.meme.library4cloud.common.util;

import java.io.UnsupportedEncodingException;

import com.rallalin.meme.library4cloud.log.AppCalculationDataRequest;

public final class LogParameterFormatter {
    public static String formatParameter(final Object parameter) {

        try {
            try {
                if (parameter == null) {
                    return "parameter = null";
                }
                if (parameter instanceof AppCalculationDataRequest) {
                    AppCalculationDataRequest request = (AppCalculationDataRequest) parameter;
                    if (request.isS3Storage()) {
                        String calculationData = null;
                        if (request.getCalculationData() != null) {
                            byte[] bytes = request.getCalculationData().getBytes("UTF-8");
                            // For example 2,000,000 bytes of data are logged as the first
                            // 1,024,000 bytes, while 500,000 bytes are logged as they are.
                            if (bytes.length > 1024000) { // 1.024MBトリミング
                                calculationData = new String(bytes, 0, 1024000, "UTF-8");
                            } else {
                                calculationData = request.getCalculationData();
                            }
                        }

                        // The trimmed value goes on the object returned by copy, not on the
                        // request passed in; copy is where CloneNotSupportedException can arise.
                        AppCalculationDataRequest logInstance = (AppCalculationDataRequest) request.copy();
                        logInstance.setCalculationData(calculationData);
                        return String.format("parameter = %s", logInstance.toString());
                    } else {
                        // Without the S3 flag the request is logged in full through its own
                        // toString.
                        return String.format("parameter = %s", parameter.toString());
                    }
                } else {
                    return String.format("parameter = %s", parameter.toString());
                }
            } catch (UnsupportedEncodingException e) {
                throw e;
            } catch (CloneNotSupportedException e) {
                throw e;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // 検査例外をラップせずにそのまま再スローする
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
