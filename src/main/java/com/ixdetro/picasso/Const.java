/*
 * Holds PARAMS.IS_VIP, a static flag that starts out false.
 */
package com.ixdetro.picasso;

public class Const {

    public static class PARAMS {
        // 会员状态, 登录后由用户信息设置
        public static boolean IS_VIP = false;
    }
}
