/*
 * Shows MyMemberInfo entries as rows of country name and "+"-prefixed phone code, grouped under
 * letter headers. getSectionForPosition uses the first char of a row's letter as its section
 * number. getPositionForSection scans linearly for the first row whose uppercased letter starts
 * with that char, so a header appears only on the first row of each group. Rows that share a
 * letter need to be adjacent for each group to sit under its header.
 */
package cn.qualelor.cartoon.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.MyMemberInfo;
import cn.qualelor.cartoon.bean.ZpChineseCountryBead;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class MentionListAdapter extends BaseAdapter implements SectionIndexer {

	private List<MyMemberInfo> members = new ArrayList<MyMemberInfo>();
	public static final int TYPE_SECTION = 0;
	public static final int TYPE_ITEM = 1;

	@Override
	public Object getItem(int i) {
		return getMember(i);
	}

	/**
	 * Swaps in the caller's list without copying it; the rows refresh only when
	 * notifyDataSetChanged is called.
	 */
	public void setMembers(List<MyMemberInfo> members) {
		this.members = members;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	public MyMemberInfo getMember(int i) {
		return members.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		
		MentionViewHolder holder;
		if (convertView == null) {
			holder = new MentionViewHolder();			
			convertView = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.my_rc_mention_list_item, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.rc_user_name);
			holder.codeText = (TextView) convertView.findViewById(R.id.rc_user_code);
			holder.letterText = (TextView) convertView.findViewById(R.id.letter);
			convertView.setTag(holder);
		} else {
			holder = (MentionViewHolder) convertView.getTag();
		}
		
		// The code is shown with a "+" prefix, so 86 becomes "+86". Name and code are cleared
		// when there is no userInfo.
		ZpChineseCountryBead userInfo = members.get(i).userInfo;
		if(userInfo != null){
			holder.nameText.setText(userInfo.getCountryName());
			if(!TextUtils.isEmpty(userInfo.getPhoneCode())){
				holder.codeText.setText("+" + userInfo.getPhoneCode());
			} else {
				holder.codeText.setText("");
			}
		} else {
			holder.nameText.setText("");
			holder.codeText.setText("");
		}
		
		// the letter header is shown only on the first item of each section
		if (i == getPositionForSection(getSectionForPosition(i))) {
			holder.letterText.setVisibility(View.VISIBLE);
			holder.letterText.setText(members.get(i).getLetter());
		} else {
			holder.letterText.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied; only the position and section lookups are implemented.
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			// Both sides are uppercased, so sections differing only in case land on the same row;
			// returns -1 when no row matches.
			if (members.get(i).getLetter().toUpperCase().charAt(0) == Character.toUpperCase(section))
				return i;
		}
		return -1;
	}

	@Override
	public int getItemViewType(int i) {
		// Uses the same first-of-group test as the header logic in getView.
		return ((i == getPositionForSection(getSectionForPosition(i))) ? TYPE_SECTION
				: TYPE_ITEM);
	}

	@Override
	public int getSectionForPosition(int position) {
		// The letter must be non-empty, because charAt(0) throws on an empty string.
		return members.get(position).getLetter().charAt(0);
	}

	class MentionViewHolder {
		AsyncImageView avatarImage;
		TextView nameText;
		TextView codeText;
		TextView letterText;
	}

}
