package com.ibm.rtc.web.utils;

/**
 * Set through JSServiceBridge.setPersistentChat. The bridge forwards calls to it without checking
 * any arguments, so implementations must deal with nulls themselves.
 */
public interface JSServiceBridgePersistentChat {
    public void chatAddedToServerFolder(String strChatID, String strParentFolderID);
    
    public void chatRemovedFromServerFolder(String strChatID);
    
    public void folderAddedToServerFolder(String strFolderID, String strFolderTitle, String strParentFolderID); 
    
    public void folderRemovedFromServerFolder(String strFolderID);
    
    /**
     * Opens the chat for the given meeting
     * @param meetingId
     * @param meetingTitle
     * @return
     */
    public boolean openChat(String meetingId, String meetingTitle);
    
}
