package com.norvefen.btlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

//==================================================================
// Name    : SpamActivity
// Summary : spamlist edit activity
//==================================================================
public class SpamActivity extends Activity implements View.OnClickListener {
	private ListView mlistSpam = null;
	private ArrayAdapter<String> madapterSpam = null;
	private View mviewSpam = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spam_layout);

		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnRemove).setOnClickListener(this);
		madapterSpam = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		mlistSpam = (ListView)findViewById(R.id.listSpam);
		mlistSpam.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mlistSpam.setAdapter(madapterSpam);
		mlistSpam.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				editSpamItem(position);
				return true;
			}		
		});
		updateList();
	}
	
	@Override
	protected void onDestroy() {
		ConfigData.saveSpamData(this);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnAdd:
			addSpamItem();
			break;
			
		case R.id.btnRemove:
			removeCheckedItems();
			break;
		}
	}
	
	private void updateList() {
		madapterSpam.clear();
		
		String strNumber = getText(R.string.includeNum).toString();
		String strText   = getText(R.string.includeText).toString();
		int nNum = ConfigData.getSpamDataNum();
		for (int nCnt = 0; nCnt < nNum; nCnt++) {
			int nType = ConfigData.getSpamType(nCnt);
			String strData = ConfigData.getSpamText(nCnt); 
			
			String strLabel = (nType == ConfigData.SPAM_TYPE_NUMBER) ? strNumber : strText;
			String strList = strLabel + "\n" + strData;
			madapterSpam.add(strList);
		}
		mlistSpam.setAdapter(madapterSpam);
	}	
	
	private void addSpamItem() {
		createDialogView();
		showDialog();
	}
	
	private void editSpamItem(int position) {
		createDialogView(position, ConfigData.getSpamType(position), ConfigData.getSpamText(position));
		showDialog();
	}
	
	private void showDialog() {
		new AlertDialog.Builder(this)
			.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RadioGroup groupType = (RadioGroup)mviewSpam.findViewById(R.id.groupType);
					EditText editSpam = (EditText)mviewSpam.findViewById(R.id.editInput);
				
					int nType = ConfigData.SPAM_TYPE_TEXT;
					if (groupType.getCheckedRadioButtonId() == R.id.radio1) {
						nType = ConfigData.SPAM_TYPE_TEXT;
					} else  {
						nType = ConfigData.SPAM_TYPE_NUMBER;
					}
					
					String strInput = editSpam.getText().toString();
					if (strInput.length() == 0) 
						Toast.makeText(SpamActivity.this, "Input please", Toast.LENGTH_SHORT).show();
					else {
						int nIndex = (Integer)mviewSpam.getTag();
						if (nIndex == -1) 
							ConfigData.addSpamData(nType, strInput);
						else 
							ConfigData.setSpamData(nIndex, nType, strInput);
						updateList();
					}
				}
			})
		
			.setNegativeButton(R.string.cancel, null)
			.setView(mviewSpam)
			.show();
	}
	
	private void removeCheckedItems() {
		SparseBooleanArray selArr = mlistSpam.getCheckedItemPositions();
		if (selArr != null) {
			int nNum = selArr.size();
			while (nNum > 0) {
				nNum--;
				if (selArr.valueAt(nNum) == true)
					ConfigData.removeSpamData(selArr.keyAt(nNum));
			}
			updateList();
		}
		else {
			Toast.makeText(this, "no item selected", Toast.LENGTH_SHORT).show();
		} 
	}	
	
	private void createDialogView() {
		mviewSpam = LayoutInflater.from(this).inflate(R.layout.editspam, null);
		mviewSpam.setTag(-1);
	}
	
	private void createDialogView(int nPos, int nType, String strData) {
		createDialogView();
		
		EditText editSpam = (EditText)mviewSpam.findViewById(R.id.editInput);
		int nRadioId = (nType == ConfigData.SPAM_TYPE_TEXT) ? R.id.radio1 : R.id.radio2;
		((RadioButton)mviewSpam.findViewById(nRadioId)).setChecked(true);
		editSpam.setText(strData);
		mviewSpam.setTag(nPos);
	}
}
