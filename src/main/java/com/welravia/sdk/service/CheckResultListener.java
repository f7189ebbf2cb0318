package com.welravia.sdk.service;

public interface CheckResultListener{
	 // 返回用户帐号及授权结果：0未安装Service,1成功 2订购已过期 3未绑定机器 4未登录/注册 5未订购
	 void onResultListener(String userAc,int result);
}
