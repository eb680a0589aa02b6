/*
 * Plain holder for one comment attachment's local path, server URL and loaded flag.
 */
package ru.cyvino.helpdesk;

public class CommentMedia {

    public String localPath;
    public boolean loaded;
    public String serverUrl;

    public CommentMedia(){}
}
