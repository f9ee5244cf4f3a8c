package com.elmevo.config;

/**
 * User-facing strings kept in one place. The fields are public and not final, so any code can
 * replace a text at runtime. CrashHandler reads its dialog title, prompt, button labels, mail
 * subject and body texts from here.
 */
public class Messages {
    public static String emailNotVerified = "Email not verified";
    public static String userNotExist = "User does not exist";
    /**
     * These two hold Android package names, not display text.
     */
    public static String pdfViewerPackage = "com.google.android.apps.pdfviewer";
    public static String adobeReaderPackage = "com.adobe.reader";
    public static String offlineSyncMessage = "We will update your data when you back to online";
    public static String no = "No";
    public static String sure = "Sure";
    public static String reportPrompt = "Shall I report to my developers?";
    public static String appCrashedMessage = "I am crashed";
    public static String doNotRemoveFile = "Don't remove file.";
    public static String doNotEditContent = "Don't edit message content.";
    public static String productCrashedSubject =  "Product Crashed :(";
    public static String serverErrorMessage = "Server error occurred. Please try again.";
    public static String noInternetMessage = "No internet connection available. Please try again.";
    public static String serverDbError = "Server/DB error";
    public static String emptyParams = "Empty Params";
    public static String serviceUnavailable = "Service Unavailable";
    public static String noRecords = "No Records Available";
    public static String unauthorizedAccess = "Un Authorized Access";
    public static String invalidUser = "Invalid User";
    public static String genericError = "There was an error occur";
    public static String emailAlreadyExists = "Email already exists";
    public static String invalidCredentials = "Invalid email ID or password.";
    public static String noUserRegistered = "There is no user registered with this email";
    public static String invalidData = "Invalid Data";
    public static String oldPasswordMismatch = "Old password mismatch";
    public static String success = "Success";
    public static String accountSuspended = "User account suspended";
    public static String invalidPasswordFormat = "Invalid password format";
    public static String invalidImageFormat = "Invalid image format";
    public static String accountInactive = "Account Inactive";
}
