// Stand-in for the old Umeng share SDK's service type (com.umeng.socialize.controller), an outside
// social service; the app only names the type.
package com.umeng.socialize.controller;

public interface UMSocialService {
}
