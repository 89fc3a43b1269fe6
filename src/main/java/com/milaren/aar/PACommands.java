/*
 * Lists the commands the web app can send. Each constant overrides toString to return its command
 * string, while name() still returns the Java constant name.
 */
package com.milaren.aar;

/**
 * List of supported messages from the webapp
 * <p>
 * This enum is for internal use only
 */
enum PACommands {
 GetGPS {
  public String toString() {
   return "getgps";
  }
 },
 GetContacts {
  public String toString() {
   return "getcontacts";
  }
 },
 ScanDocument {
  public String toString() {
   return "scandocument";
  }
 },
 ScanCard {
  public String toString() {
   return "scancard";
  }
 },
 SaveGCMToken {
  public String toString() {
   return "savegcm";
  }
 },
 GetAPPSetting {
  public String toString() {
   return "getappsetting";
  }
 },
 SendCurrentUserInfoToApp {
  public String toString() {
   return "sendcurrentuserinfotoapp";
  }
 },
 GetFCMNotificationData {
  public String toString() {
   return "getfcmnotificationdata";
  }
 },
 DeepLinkCall {
  public String toString() {
   return "deeplinkcall";
  }
 },
 ShowBrowser {
  public String toString() {
   return "showbrowser";
  }
 },
 OpenExternalLink {
  public String toString() {
   return "openexternal";
  }
 },
 /**
  * The only command string here that is not all lowercase.
  */
 SendNativeAppVersion {
  public String toString() {
   return "SendNativeAppVersion";
  }
 },
 SaveBase64File {
  public String toString() {
   return "savebase64file";
  }
 },
 TelCal {
  public String toString() {
   return "telcal";
  }
 },
 SocialSharing {
  public String toString() {
   return "socialsharing";
  }
 },
 PushWalletGetStatus {
  public String toString() {
   return "pushwalletgetstatus";
  }
 },
 OpenPlaid {
  public String toString() {
   return "openplaid";
  }
 }
}
