/*
 * Single-field text editor launched for a result. The caller passes a title, an input type and any
 * current text, and the user edits it within a length cap set per type, shown as a live counter.
 * The right title-bar action returns the trimmed text together with the input type as RESULT_OK,
 * after checking URL input against Patterns.WEB_URL.
 */
package com.dalteno.android.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.android.R;
import com.dalteno.android.ui.widget.TitleBar;

public class InputActivity extends Activity
{
	/** Constants */
	public static final String KEY_HINT = "caption";
	public static final String KEY_TITLE = "title";
	public static final String KEY_WORD_COUNT = "word_count";
	public static final String KEY_PRE_CONTENT = "pre_content";
	public static final String KEY_INPUT_TYPE = "inputType";
	public static final String PARAM_INPUT_CONTENT = "content";
	/**
	 * Request code used by the startActivityForResult helper; callers match it in
	 * onActivityResult.
	 */
	public static final int REQ_GET_INPUT = 1000;
	
	public static final int INPUT_TYPE_NAME = 2000;
	public static final int INPUT_TYPE_URL = 2001;
	public static final int INPUT_TYPE_LONGTEXT = 2002;
	
	/** Attributes */
	private TextView mWordsNum;
	private EditText mComment;
	private String mPreContent;
	/**
	 * The default of 140 stays in force for the URL type, since the switch in onCreate has no case
	 * for it.
	 */
	private int mMaxWordsNum = 140;
	private int mInputType;

	
	/** Utility Functions */
	public static void startActivityForResult(Activity context, int inputType, String title, String content)
	{
		Intent intent = new Intent(context, InputActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_INPUT_TYPE, inputType);
		intent.putExtra(KEY_PRE_CONTENT, content);
		context.startActivityForResult(intent, REQ_GET_INPUT);
	}

	/**
	 * The counter shows length over cap, so typing 5 characters in a name field shows "5/17".
	 */
	private TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Called every time the text changes.
			mWordsNum.setText(String.format("%d/%d", s.length(), mMaxWordsNum));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String hint = intent.getStringExtra(KEY_HINT);
		String title = intent.getStringExtra(KEY_TITLE);
		// When the caller omits the type, the long-text type applies, which caps input at 100
		// characters.
		mInputType = intent.getIntExtra(KEY_INPUT_TYPE, INPUT_TYPE_LONGTEXT);
		mPreContent = intent.getStringExtra(KEY_PRE_CONTENT);
		switch (mInputType)
		{
		case INPUT_TYPE_NAME:
			mMaxWordsNum = 17;
			break;
		case INPUT_TYPE_LONGTEXT:
			mMaxWordsNum = 100;
			break;
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(R.layout.activity_input);
		
		TitleBar titleBar = (TitleBar) findViewById(R.id.input_titlebar);
		titleBar.setTitle(title);
		titleBar.setOnActionBarClickListener(new TitleBar.OnActionBarClickListener()
		{
			@Override
			public void onActionBarClick(View v)
			{
				// Finishing without setResult hands the caller RESULT_CANCELED.
				if (v.getId() == R.id.titlebar_text_left)
					finish();
				else if (v.getId() == R.id.titlebar_text_right)
				{
					// The trimmed text is used both for the URL check and for the returned result.
					String comment = mComment.getText().toString().trim();
					// The blog field takes a web address, with or without its scheme.
					if (INPUT_TYPE_URL == mInputType && !Patterns.WEB_URL.matcher(comment).matches())
					{
						// The screen stays open so the user can correct the text, and nothing is
						// returned.
						Toast.makeText(InputActivity.this, "INVALID URL", Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent();
						intent.putExtra(KEY_INPUT_TYPE, mInputType);
						intent.putExtra(PARAM_INPUT_CONTENT, comment);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});

		mComment = (EditText) findViewById(R.id.posts_editor);

		// The length filter also applies to setText, so pre-filled text longer than the cap is cut
		// to the cap.
		mComment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxWordsNum) });
		mComment.setText(mPreContent);
		// The watcher writes to mWordsNum, which is assigned only below. The pre-filled text is
		// therefore set before the listener is added, so that setText does not trigger it.
		mComment.addTextChangedListener(mTextWatcher);
		
		if (!TextUtils.isEmpty(hint)) {
			mComment.setHint(hint);
		}
		
		mComment.requestFocus();

		mWordsNum = (TextView) findViewById(R.id.words_num);
		mWordsNum.setText(String.format("%d/%d", mComment.getText().length(), mMaxWordsNum));
	}
}
