/*
 * Declares a JCommonService subclass with no added fields or methods.
 */
package com.landanex.android.jpush;

import cn.jpush.android.service.JCommonService;

public class UserService extends JCommonService {
}
