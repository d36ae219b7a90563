// Stand-in for the QQ SDK's com.tencent.connect.UserInfo, which is not served; the app only uses
// the class as a lock object (UserInfoManager).
package com.tencent.connect;

/**
 * Has no members, unlike the QQ SDK class, which loads the user's profile.
 */
public class UserInfo {
}
