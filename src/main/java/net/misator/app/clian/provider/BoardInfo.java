/*
 * Holds one board's group, title and type, tied to the helper that loaded it.
 */
package net.misator.app.clian.provider;

public class BoardInfo {
	public BoardInfo(BoardDbHelper owner) {
		this.owner = owner;
	}
	final BoardDbHelper owner;
	public int group;
	public String title;
	public String type;
}
