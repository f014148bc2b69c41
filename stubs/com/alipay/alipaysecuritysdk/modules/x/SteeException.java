// Stand-in for the security SDK's SteeException: a trusted engine's failure.
package com.alipay.alipaysecuritysdk.modules.x;

public class SteeException extends Exception {
}
