package net.misator.app.clian.spinner;

import net.misator.forum.board.BoardInfo;

public class SpinnerItem {
	public String label;
	public BoardInfo board;
	
	/**
	 * Creates an entry with no board, which BoardSpinnerAdapter leaves out.
	 */
	public SpinnerItem(String label) {
		this.label = label;
		this.board = null;
	}
}
