/*
 * Plain holder for a post author's identity fields, all starting null.
 */
package net.misator.app.clian.model;

public class PostMeta {
    public String writer;
    public String memberName;
    public String memberId;
    public String ip;
    public String device;
}
