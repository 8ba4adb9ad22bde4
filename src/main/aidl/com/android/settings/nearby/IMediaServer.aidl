package com.android.settings.nearby;

/**
 * What the Settings app asks of the media server it binds.
 */
interface IMediaServer {
    void startMediaServer();
    void stopMediaServer();
    boolean isServerStarted();
    String setMediaServerName(String name);
    String setUploadPath(String path);
    void setSharedMediaType(int type);
    int getSharedMediaType();
    String getMediaServerName();
    void setContentUploadAllowed(String mode);
    void setContentAccessAllowed(String mode);
    boolean isContentUploadAllowed();
    String getUploadPath();
    void reannounceServer();
    void announceServer();
    void resume(String type);
    void pause();
    String[] getAcceptEntry();
    String[] getAcceptEntryValue();
    String[] getRejectList();
    String[] getRejectListValue();
    void removeAcceptList(String values);
    void removeRejectList(String values);
}
