package com.huawei.authagent.service.auth;

import java.security.SecureRandom;

/**
 * <p> The tool class is used to generate the pin code.</p>
 *
 */
public class PinCodeProducer {
    private static final int MOTHER_NUM_FACTOR = 10;

    private static final int DEFAULT_PIN_SIZE = 6;

    private PinCodeProducer() {
    }

    /**
     *  Produce a 6-digit pincode.
     *
     * @return Generated pin code
     */
    public static String producePinCode() {
        // Each digit is drawn independently from 0 to 9, so leading zeros are kept. For example,
        // 0,4,1,9,0,7 gives "041907", one of 1,000,000 possible codes.
        SecureRandom secureRandom = new SecureRandom();
        int num1 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int num2 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int num3 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int num4 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int num5 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int num6 = secureRandom.nextInt(MOTHER_NUM_FACTOR);

        StringBuilder pinCodeBuilder = new StringBuilder(DEFAULT_PIN_SIZE);
        pinCodeBuilder.append(num1);
        pinCodeBuilder.append(num2);
        pinCodeBuilder.append(num3);
        pinCodeBuilder.append(num4);
        pinCodeBuilder.append(num5);
        pinCodeBuilder.append(num6);
        return pinCodeBuilder.toString();
    }
}
