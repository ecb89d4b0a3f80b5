// Shared code of the sign-in stand-ins (Facebook login, Google Sign-In, Firebase Auth): device accounts, stable ids, unsigned JWTs.
package signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** The device's AccountManager accounts as the sign-in stand-ins use them, and the tokens they hand out. */
public final class DeviceAccounts {

	private DeviceAccounts() {
	}

	/** The device accounts of a type; none when the app may not see them. */
	public static Account[] byType(Context context, String accountType) {
		try {
			return AccountManager.get(context).getAccountsByType(accountType);
		} catch (SecurityException e) {
			return new Account[0];
		}
	}

	/** An account's AccountManager user data, or null when it is missing, empty or unreadable. */
	public static String userData(Context context, Account account, String key) {
		try {
			String value = AccountManager.get(context).getUserData(account, key);
			return value != null && value.length() > 0 ? value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * A stable id of {@code digits} digits whose first digit is 1 to {@code maxFirstDigit}, made from the SHA-256 of
	 * "accountType:" + the lower-cased account name.
	 */
	public static String stableId(String accountType, String accountName, int digits, int maxFirstDigit) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((accountType + ":" + accountName.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
			BigInteger base = BigInteger.TEN.pow(digits - 1);
			return new BigInteger(1, digest).mod(base.multiply(BigInteger.valueOf(maxFirstDigit))).add(base).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An unsigned JWT ({"alg":"none","typ":"JWT"}) with these claims: base64url header "." payload ".". */
	public static String encodeUnsignedJwt(JSONObject payload) {
		int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
		String header = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags);
		String body = Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags);
		return header + "." + body + ".";
	}

	/**
	 * A sign-in activity that picks a device account of one type: with none it cancels; with one it chooses it;
	 * with several it shows a simple list under the given title (cancelling the list cancels).
	 */
	public abstract static class ChooserActivity extends Activity {

		private final String accountType;
		private final String title;
		private AlertDialog chooser;

		protected ChooserActivity(String accountType, String title) {
			this.accountType = accountType;
			this.title = title;
		}

		/** Signs in with the chosen account: sets the result and finishes. */
		protected abstract void choose(Account account);

		/** No account chosen: sets the result and finishes. */
		protected abstract void cancel();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			final Account[] accounts = byType(this, accountType);
			if (accounts.length == 0) {
				cancel();
				return;
			}
			if (accounts.length == 1) {
				choose(accounts[0]);
				return;
			}

			String[] names = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				names[i] = accounts[i].name;
			}
			chooser = new AlertDialog.Builder(this)
					.setTitle(title)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							choose(accounts[which]);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel();
						}
					})
					.create();
			chooser.show();
		}

		@Override
		protected void onDestroy() {
			if (chooser != null && chooser.isShowing()) {
				chooser.dismiss();
			}
			super.onDestroy();
		}
	}
}
