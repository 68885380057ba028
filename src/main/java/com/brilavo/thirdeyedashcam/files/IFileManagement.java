/*
 * Row actions a host performs on the file at a given list position, resolved against the host's
 * own file list.
 */
package com.brilavo.thirdeyedashcam.files;

public interface IFileManagement {

    public void playVideoWithIntent(int position);
    public void viewPictureWithIntent(int position);

    public void deleteAppFile(int position);
    public void lockFile(int position,boolean isLocked);
    public void shareVideoFile(int position);
    public void shareImageFile(int position);
}
