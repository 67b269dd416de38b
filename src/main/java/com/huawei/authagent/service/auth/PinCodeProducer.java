/*
 * Builds a six-digit numeric PIN from SecureRandom. Each digit is drawn on its own in the range 0
 * to 9 and appended in order, so leading zeros are kept and the result always has exactly six
 * characters, e.g. digits 0,4,7,1,9,2 give "047192".
 */
package com.huawei.authagent.service.auth;

import java.security.SecureRandom;

/**
 * <p> The tool class is used to generate the pin code.</p>
 *
 */
public class PinCodeProducer {
    /**
     * nextInt's bound is exclusive, so each digit falls in 0 to 9.
     */
    private static final int DIGIT_BOUND = 10;

    /**
     * Used only as the builder's starting capacity; the six appends set the actual length.
     */
    private static final int DEFAULT_PIN_SIZE = 6;

    private PinCodeProducer() {
    }

    /**
     *  Produce a 6-digit pincode.
     *
     * @return Generated pin code
     */
    public static String producePinCode() {
        SecureRandom secureRandom = new SecureRandom();
        int digit1 = secureRandom.nextInt(DIGIT_BOUND);
        int digit2 = secureRandom.nextInt(DIGIT_BOUND);
        int digit3 = secureRandom.nextInt(DIGIT_BOUND);
        int digit4 = secureRandom.nextInt(DIGIT_BOUND);
        int digit5 = secureRandom.nextInt(DIGIT_BOUND);
        int digit6 = secureRandom.nextInt(DIGIT_BOUND);

        // Appending an int writes its decimal form, one character per digit here.
        StringBuilder pinCodeBuilder = new StringBuilder(DEFAULT_PIN_SIZE);
        pinCodeBuilder.append(digit1);
        pinCodeBuilder.append(digit2);
        pinCodeBuilder.append(digit3);
        pinCodeBuilder.append(digit4);
        pinCodeBuilder.append(digit5);
        pinCodeBuilder.append(digit6);
        return pinCodeBuilder.toString();
    }
}
