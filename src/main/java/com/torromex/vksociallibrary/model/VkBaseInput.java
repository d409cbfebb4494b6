/*
 * Plain value holder for money amounts, a game group id, a list of other group ids, and a wall
 * share message and photo link. Its copy constructor makes independent copies, which
 * VkSocialManager uses both when storing and when handing one out.
 */
package com.torromex.vksociallibrary.model;

public class VkBaseInput {

    private double moneyForConnect;
    private double moneyForJoinGameGroup;
    private double moneyForInviteFriend;
    private long idGameGroup;
    private long[] otherGroups;
    private double moneyForShareOnWall;
    private String messageShareOnWall;
    private String shareLinkPhoto;

    public VkBaseInput() {
    }

    /**
     * Copies every field; otherGroups goes into a new array so the two objects don't share it,
     * while the Strings are shared because they can't change. A null otherGroups stays null, and a
     * null argument throws NullPointerException.
     */
    public VkBaseInput(VkBaseInput vkBaseInput) {
        moneyForConnect = vkBaseInput.moneyForConnect;
        moneyForJoinGameGroup = vkBaseInput.moneyForJoinGameGroup;
        moneyForInviteFriend = vkBaseInput.moneyForInviteFriend;

        idGameGroup = vkBaseInput.idGameGroup;
        if(vkBaseInput.otherGroups != null) {
            otherGroups = new long[vkBaseInput.otherGroups.length];
            System.arraycopy(vkBaseInput.otherGroups, 0, otherGroups, 0, vkBaseInput.otherGroups.length);
        }

        moneyForShareOnWall = vkBaseInput.moneyForShareOnWall;

        messageShareOnWall = vkBaseInput.messageShareOnWall;
        shareLinkPhoto = vkBaseInput.shareLinkPhoto;
    }

    public double getMoneyForConnect() {
        return moneyForConnect;
    }

    public void setMoneyForConnect(double moneyForConnect) {
        this.moneyForConnect = moneyForConnect;
    }

    public double getMoneyForJoinInGameGroup() {
        return moneyForJoinGameGroup;
    }

    public void setMoneyForJoinGameGroup(double moneyForJoinGameGroup) {
        this.moneyForJoinGameGroup = moneyForJoinGameGroup;
    }

    public double getMoneyForInviteFriend() {
        return moneyForInviteFriend;
    }

    public void setMoneyForInviteFriend(double moneyForInviteFriend) {
        this.moneyForInviteFriend = moneyForInviteFriend;
    }

    public long getIdGameGroup() {
        return idGameGroup;
    }

    public void setIdGameGroup(long idGameGroup) {
        this.idGameGroup = idGameGroup;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made to it show up in this object.
     */
    public long[] getOtherGroups() {
        return otherGroups;
    }

    /**
     * Stores the given array itself, so the caller's later changes to it reach this object until
     * it is copied.
     */
    public void setOtherGroups(long[] otherGroups) {
        this.otherGroups = otherGroups;
    }

    public void setMoneyForShareOnWall(double moneyForShareOnWall){
        this.moneyForShareOnWall = moneyForShareOnWall;
    }

    public double getMoneyForShareOnWall(){
        return moneyForShareOnWall;
    }

    public void setMessageShareOnWall(String message){
        this.messageShareOnWall = message;
    }

    public String getMessageShareOnWall(){
        return messageShareOnWall;
    }

    public String getShareLinkPhoto(){
        return this.shareLinkPhoto;
    }

    public void setShareLinkPhoto(String shareLinkPhoto){
        this.shareLinkPhoto = shareLinkPhoto;
    }
}
