/*
 * Stand-in for the GCloud voice engine's callback interface (a voice-chat service, not rebuilt).
 */
package com.tencent.gcloud.voice;

/**
 * Of these callbacks, the stub engine calls only OnJoinRoom and OnQuitRoom, both from Poll.
 */
public interface IGCloudVoiceNotify {
    void OnJoinRoom(int code, String roomName, int memberID);

    void OnStatusUpdate(int status, String roomName, int memberID);

    void OnQuitRoom(int code, String roomName);

    void OnMemberVoice(int[] members, int count);

    void OnMemberVoice(String roomName, int member, int status);

    void OnUploadFile(int code, String filePath, String fileID);

    void OnDownloadFile(int code, String filePath, String fileID);

    void OnPlayRecordedFile(int code, String filePath);

    void OnApplyMessageKey(int code);

    void OnSpeechToText(int code, String fileID, String result);

    void OnRecording(char[] audioData, int dataLength);

    void OnRoleChanged(int code, String roomName, int memberID, int role);

    void OnStreamSpeechToText(int code, int error, String result, String voicePath);
}
