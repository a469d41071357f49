/*
 * Shows one board. The title comes from the boardName extra, and a WaterFallFragment made for that
 * board id, marked as called from a board, fills the container. Back finishes the activity.
 */
package com.fenletia;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.fenletia.fragment.WaterFallFragment;
import com.fenletia.interfaces.OnFragmentLoadedListener;

/**
 * One board: its title and its pictures in a waterfall. Extras: "boardId" (a String) and
 * "boardName".
 */
public class Board extends FragmentActivity implements OnFragmentLoadedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board);
		((TextView) findViewById(R.id.board_title)).setText(getIntent().getStringExtra("boardName"));
		findViewById(R.id.board_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The id arrives as a String, so a missing or non-numeric extra makes parseInt throw
		// before the fragment is added.
		int boardId = Integer.parseInt(getIntent().getStringExtra("boardId"));
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.board_fg_container, WaterFallFragment.getInstance(boardId, WaterFallFragment.CALLFROM_BOARD))
				.commit();
	}

	@Override
	public void onFragmentLoaded(int layoutId) {
	}
}
