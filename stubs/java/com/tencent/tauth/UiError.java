// Stand-in for the QQ sign-in/share SDK's error; the app reads none of its fields.
package com.tencent.tauth;

public class UiError {
}
