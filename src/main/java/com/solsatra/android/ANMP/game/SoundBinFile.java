/*
 * Reads sound entries from a text file, one per line as name, size and priority separated by
 * single spaces, and looks them up by name. load must run before getData, since the table is null
 * until then.
 */
package com.solsatra.android.ANMP.game;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Hashtable;

class SoundBinFile
{
	private static Hashtable<String, SoundEntry> sounds;

	SoundBinFile()
	{
	}

	static SoundEntry getData(String s)
	{
		return sounds.get(s);
	}

	static void load()
	{
		sounds = new Hashtable<>();
		try
		{
			DataInputStream dis = new DataInputStream(new FileInputStream("/sdcard/solsatra/games/GloftR6HP/soundinfo.bin"));
			String line = dis.readLine();
			while(line != null) 
			{
				String[] arr = line.split(" ");
				// A line with too few fields or a non-numeric value is skipped. For example, "hit
				// 2048 3" is stored, while "hit 2048" is not.
				try
				{
					String name = arr[0];
					int size = Integer.parseInt(arr[1]);
					int priority = Integer.parseInt(arr[2]);
					sounds.put(name, new SoundEntry(name, size, priority));
				}
				catch (Exception e) {}
				line = dis.readLine();
			}
			dis.close();
		}
		catch(Exception ex) {}
	}
}
