/*
 * Static helpers for the app: posting runnables to the application handler or background queue,
 * reading resource values, launching dial and browser intents, copying to the clipboard, pulling
 * links, emails and phones out of text with Android's Patterns, formatting sizes, looking up
 * ringtones, building MD5-based hashes, and requesting storage permission through the main
 * activity.
 */
package com.garbenia.onlinechat.core.face.chat;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.StrGen;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

public class AndroidUtilities
{
	public static void runOnUIThread(Runnable runnable)
	{
		runOnUIThread(runnable, 0);
	}

	public static void runOnUIThread(Runnable runnable, long delay)
	{
		// Both branches queue the runnable on the handler, so it never runs inline, even when
		// called on the UI thread.
		if (delay == 0)
			App.applicationHandler.post(runnable);
		else
			App.applicationHandler.postDelayed(runnable, delay);
	}

	public static void cancelRunOnUIThread(Runnable runnable)
	{
		App.applicationHandler.removeCallbacks(runnable);
	}

	public static void runOnBackgroundThread(Runnable runnable)
	{
		runOnBackgroundThread(runnable, 0);
	}

	public static void runOnBackgroundThread(Runnable runnable, long delay)
	{
		if (delay == 0)
			App.backgroundQueue.postRunnable(runnable);
		else
			App.backgroundQueue.postRunnable(runnable, delay);
	}
	
	public static void cancelRunOnBackgroundThread(Runnable runnable)
	{
		App.backgroundQueue.cancelRunnable(runnable);
	}

	private static Boolean isTablet = null;
	
	public static boolean isTablet()
	{
		// Read once and cached in the static field, so later configuration changes are not picked
		// up.
		if (isTablet == null)
			isTablet = App.applicationContext.getResources().getBoolean(R.bool.isTablet);
		
		return isTablet;
	}
	
	private static Boolean isPort = null;
	
	public static boolean isPort()
	{
		// Read on every call rather than cached, so it follows the current configuration.
		return App.applicationContext.getResources().getBoolean(R.bool.isPort);
	}
	
	public static int getMainColorResource()
	{
		return App.applicationContext.getResources().getColor(getMainColor());
	}
	
	private static int getMainColor()
	{
		return R.color.onlinechat_main;
	}
	
	public static int getRefreshColor()
	{
		return android.R.color.holo_blue_light;
	}
	
	public static ColorStateList getTabBadgeColor()
	{
		try
		{
			XmlResourceParser xml = App.applicationContext.getResources().getXml(R.drawable.tab_txt_colors_onlinechat);
			return ColorStateList.createFromXml(App.applicationContext.getResources(), xml);
		}
		catch (Exception e)
		{
			// If the XML colour list cannot be loaded or parsed, a single-state list of the main
			// colour is returned instead.
			return ColorStateList.valueOf(getMainColorResource());
		}
	}
	
	public static String getFileNameFromUrl(String sURL, String defaultName)
	{
		if (sURL.isEmpty())
			return defaultName;
		
		int lastChar = sURL.lastIndexOf("/");
		if (lastChar < 0)
			return defaultName;
		
		String fileName = sURL.substring(lastChar + 1);
		if (fileName.isEmpty())
			return defaultName;
		else
			return fileName;
	}

	public static void Call(String phone)
	{
		try
		{
			// ACTION_DIAL only opens the dialer with the number filled in. NEW_TASK is needed
			// because startActivity runs on the application context, and any failure, such as
			// having no dialer, is swallowed.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(StrGen.G("tel:", phone)));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.applicationContext.startActivity(callIntent);
		}
		catch (Exception e) { }
	}

	public static void OpenBrowser(String sURL)
	{
		try
		{
			Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.applicationContext.startActivity(openIntent);
		}
		catch (Exception e) { }
	}
	
	private static ClipboardManager clipboard;
	
	public static void Copy(String text)
	{
		try
		{
			// The clipboard service is fetched on first use and kept in the static field.
			if (null == clipboard)
				clipboard = (ClipboardManager)App.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
			
			clipboard.setPrimaryClip(ClipData.newPlainText("", text));
		}
		catch (Exception e) { }
	}

	public static String[] extractLinks(String text)
	{
		List<String> links = new ArrayList<>();
		Matcher m = Patterns.WEB_URL.matcher(text);
		while(m.find())
			links.add(m.group());

		return links.toArray(new String[links.size()]);
	}

	public static List<String> getLinks(String text)
	{
		String[] textLinks = extractLinks(text);
		if (0 == textLinks.length)
			return new ArrayList<>();

		List<String> links = new ArrayList<>();
		for (String link : textLinks)
		{
			String[] lines = link.split("\n");
			if (0 == lines.length)
				lines = new String[]{link };

			for (String line : lines) 
			{
				String[] words = line.split(" ");
				for (String word : words) 
				{
					if (word.contains("http://") || word.contains("https://"))
						links.add(word);
				}
			}
		}
		
		return links;
	}
	
	public static List<String> getImageLinks(String text)
	{
		List<String> links = getLinks(text);
		if (links.isEmpty())
			return links;
		
		List<String> linksImages = new ArrayList<>();
		for (String link : links) 
		{
			// Matching is by case-sensitive substring anywhere in the link, so ".png" in a query
			// string counts but ".JPG" does not.
			if (link.contains(".img") || link.contains(".jpg") || link.contains(".png") || link.contains(".jpeg"))
				linksImages.add(link);
		}
		
		return linksImages;
	}
	
	public static List<String> extractEmails(String text)
	{
		List<String> emails = new ArrayList<>();
		Matcher m = Patterns.EMAIL_ADDRESS.matcher(text);
		while(m.find())
			emails.add(m.group());

		return emails;
	}
	
	public static List<String> extractPhones(String text)
	{
		List<String> phones = new ArrayList<>();
		Matcher m = Patterns.PHONE.matcher(text);
		while(m.find())
			phones.add(m.group());

		return phones;
	}
	
	public static String formatFileSize(long size)
	{
		 // Integer division truncates: 1536 gives "1 KB" and 1048575 gives "1023 KB".
		 if (size < 1024) 
	            return String.format("%s B", size);
	     else if (size < 1024 * 1024) 
	            return String.format("%s KB", (size / 1024));
	     else if (size < 1024 * 1024 * 1024) 
	            return String.format("%s MB", (size / 1024 / 1024));
	        
	     return String.format("%s GB", (size / 1024 / 1024 / 1024));
	}
	
	public static String getRingtoneTitle(String sUriRingtone)
	{
		Uri uri;
		try
		{
			// Any parse failure yields an empty title.
			uri = Uri.parse(sUriRingtone);
		}
		catch (Exception e) { return ""; }
		
		return getRingtoneTitle(uri);
	}
	
	public static String getRingtoneTitle(Uri uri)
	{
		String title = "";
		if (null != uri)
		{
			Ringtone ringtone = RingtoneManager.getRingtone(App.applicationContext, uri);
			if (null != ringtone)
				title = ringtone.getTitle(App.applicationContext);
		}

		// getTitle may give null, which is turned into an empty string.
		return ((null == title) ? "" : title);
	}
	
	public static Uri getRingtone(String sUriRingtone, Uri defaultRingtone)
	{
		try
		{
			// The default is returned only when parsing throws or yields null.
			Uri uri = Uri.parse(sUriRingtone);
			if (null != uri)
				return uri;
		}
		catch (Exception ignore){ }

		return defaultRingtone;
	}
	
	public static String generateHash(String newMessageId, int length)
	{
		Random rand = new Random();
		StringBuilder buf = new StringBuilder();
		// The salt is a random number of characters from 0x20 to 0x7F, in the range 0 to length-1,
		// followed by the current millis. length must be positive, or nextInt throws. The MD5 of
		// the salt is appended to newMessageId.
		int lengths = rand.nextInt(length);
		for (int i = 0; i < lengths; i++)
			buf.append((char)(rand.nextInt(96) + 0x20));

		buf.append(System.currentTimeMillis());
		return String.format("%s%s", newMessageId, md5(buf.toString()));
	}
	
	public static String md5(String string)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(string.getBytes());
			byte[] bytes = md5.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte b : bytes)
			{
				// Masking turns the signed byte into 0 to 255, and the loop pads a single digit
				// such as "a" to "0a", so the hash is 32 hex characters.
				String str = Integer.toHexString(0xff & b);
				while (str.length() < 2)
					str = String.format("%s%s", "0", str);

				hexString.append(str);
			}

			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		// This point is reached only when MD5 is unavailable, and the current millis are returned
		// as a fallback.
		return String.valueOf(System.currentTimeMillis());
	}
	
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	
	public static boolean CheckStoragePermission(int qTag)
	{
		// Main.Instance serves as the activity. When either permission is missing, an asynchronous
		// request is sent and false is returned at once; the answer reaches that activity's
		// permission result callback with qTag as the request code.
		int permissionWrite = ActivityCompat.checkSelfPermission(Main.Instance, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionRead = ActivityCompat.checkSelfPermission(Main.Instance, Manifest.permission.READ_EXTERNAL_STORAGE);

		if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED) 
		{
			ActivityCompat.requestPermissions(Main.Instance, PERMISSIONS_STORAGE, qTag);
			return false;
		}
		
		return true;
	}
	
	public static boolean isOnMainThread()
    {
		return Looper.myLooper() == Looper.getMainLooper();
    }
}
