/*
 * Lets the user pick one of the device's Google accounts, or a trailing Other row, and returns the
 * choice to the calling activity. Picking an account finishes with RESULT_OK and the Account as
 * the "account" extra. Picking Other finishes with result code 1, which differs from RESULT_OK
 * (-1) and RESULT_CANCELED (0).
 */
package com.melnofen.community.wcasd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class GoogleAccountChooser extends PLRecyclerViewActivity {

	private static final int REQUEST_CODE_ADD_ACCOUNT = 1;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Login - Google";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.google_account_chooser);

		List<Account> accounts = PLUtil.newArrayList(AccountManager.get(this).getAccountsByType("com.google"));

		// Added last, so its position is always getItemCount() - 1, which onItemSelected uses to
		// recognise it. It is a placeholder Account built here, not one read from the device.
		accounts.add(new Account(getString(R.string.other), "com.google"));

		setAdapter(new GoogleAccountAdapter(accounts));
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
		// If they tapped the "Other" account, tell first Activity that
		if (position == recyclerView.getAdapter().getItemCount() - 1)
			setResult(REQUEST_CODE_ADD_ACCOUNT);
		else {
			Intent i = new Intent();
			// Adapter rows line up one-to-one with positions, so the tapped position indexes the
			// chosen Account, which travels as a Parcelable extra.
			i.putExtra("account", ((GoogleAccountAdapter)recyclerView.getAdapter()).rows.get(position));
			setResult(RESULT_OK, i);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to a request made with code 1 is passed on as this activity's own
		// result.
		if (requestCode == REQUEST_CODE_ADD_ACCOUNT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
		}
	}

	private class GoogleAccountAdapter extends RecyclerView.Adapter<GoogleAccountAdapter.AccountViewHolder> {
		List<Account> rows;

		public GoogleAccountAdapter(List<Account> accounts) {
			rows = accounts;
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.google_account_row, parent, false));
		}

		@Override
		public void onBindViewHolder(AccountViewHolder holder, int position) {
			Account account = rows.get(position);
			holder.text.setText(account.name);
		}

		class AccountViewHolder extends PLRecyclerViewHolder {
			TextView text;
			AccountViewHolder(View itemView) {
				super(itemView);

				// The row layout's root view must be a TextView, or this cast throws
				// ClassCastException.
				text = (TextView)itemView;
			}
		}
	}
}
