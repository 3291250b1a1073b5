package com.solsatra.android.ANMP.game;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

class SoundBinFile
{
	private static Hashtable sounds;

	SoundBinFile()
	{
	}

	static SoundEntry getData(String s)
	{
		return (SoundEntry)sounds.get(s);
	}

	static void load()
	{
		SoundEntry s;
		int i1;
		// Builds a fresh table on every call. Each line splits on single spaces into a name and
		// two ints; lines that fail to parse are skipped.
		int i2;
		sounds = new Hashtable();
		try
		{
			File f = new File("/sdcard/solsatra/games/GloftR6HP/soundinfo.bin");
			FileInputStream fos = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(fos);
			String localdata = dis.readLine();
			while(localdata != null) 
			{
				String[] arr = localdata.split(" ");
				try
				{
					String st = arr[0];
					 i1 = Integer.parseInt(arr[1]);
					 i2 = Integer.parseInt(arr[2]);
					s = new SoundEntry(st, i1, i2);
					// A repeated name replaces the earlier entry.
					sounds.put(st, s);
				}
				catch (Exception e) {}
				localdata = dis.readLine();
			}
			dis.close();
		}
		catch(Exception ex) {}
	}
}
