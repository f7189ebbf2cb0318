// Stand-in for the QQ SDK's token of the signed-in user; the app only hands it on to QQAvatar.
package com.tencent.connect.auth;

public class QQToken {
}
