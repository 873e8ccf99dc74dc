/*
 * Manages a SQLite database copied from the bundled raw resource mt_market into the app's data
 * directory on first open. It then runs shopping-cart queries against its shop_cart table. Every
 * add, delete, update, view and list method closes the database in its finally block.
 * openDatabase() therefore has to be called again before each of these calls. Query methods turn
 * rows into maps from column name to string value, with SQL NULL stored as "".
 */
package net.ralrovo.address;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.valvitra.mm_theft.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManager
{

	public static final String LOG_TAG = "DB_Mob_Location";
	public static final String DB_NAME = "mt_market.db";

	/**
	 * Size in bytes of each chunk copied from the raw resource to the database file.
	 */
	private final int BUFFER_SIZE = 1024;

	/**
	 * Remembers the path of the last database file opened.
	 */
	private File file = null;

	private SQLiteDatabase database;
	private Context mContext;

	public DBManager(Context context)
	{
		this.mContext = context;
	}

	/**
	 * Builds "/data" plus the data directory (normally "/data") plus the package name. For package
	 * "pkg" the database is "/data/data/pkg/mt_market.db".
	 */
	public void openDatabase()
	{
		String PK_Name = this.mContext.getPackageName();
		String DB_PATH = "/data"
				+ Environment.getDataDirectory().getAbsolutePath() + "/"
				+ PK_Name;
		this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
	}

	public SQLiteDatabase getDatabase()
	{
		return this.database;
	}

	/**
	 * Returns null when copying or opening fails; the error is only logged.
	 */
	private SQLiteDatabase openDatabase(String dbfile)
	{

		SQLiteDatabase database = null;

		try
		{

			file = new File(dbfile);

			// Copy the bundled database out of the raw resources on first use
			if (!file.exists())
			{

				Log.e(LOG_TAG, "file");

				InputStream is = this.mContext.getResources()
						.openRawResource(R.raw.mt_market);

				if (is != null)
				{

					Log.e(LOG_TAG, "is null");

				}

				FileOutputStream fos = new FileOutputStream(dbfile);

				if (is != null)
				{

					Log.e(LOG_TAG, "fosnull");

				}

				byte[] buffer = new byte[BUFFER_SIZE];

				int count = 0;

				// read returns -1 at the end of the stream, which ends the loop.
				while ((count = is.read(buffer)) > 0)
				{

					fos.write(buffer, 0, count);
					fos.flush();

				}

				fos.close();

				is.close();

			}

			// Opens the copied file, or creates an empty database if no file exists at that path.
			this.database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);

			database = this.database;

		}
		catch (FileNotFoundException e)
		{

			Log.e(LOG_TAG, "File not found:" + e.getMessage());
			e.printStackTrace();

		}
		catch (IOException e)
		{

			Log.e(LOG_TAG, "IO exception:" + e.getMessage());
			e.printStackTrace();

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "exception " + e.toString());

		}

		return database;

	}

	public void closeDatabase()
	{
		if (this.database != null)
			this.database.close();
	}

	/**
	 * Expects seven values in column order: ProductID, ImgFile, Product, Depiction, DisPrice,
	 * Buy_Num and isChoosed.
	 */
	public void addOrder(Object[] params)
	{
		// Only logs each table name in the database before the insert.
		Cursor tb_cursor = database
				.rawQuery(
						"select name from sqlite_master where type='table' order by name",
						null);
		while (tb_cursor.moveToNext())
		{
			String name = tb_cursor.getString(0); // 取第0列字段转换成字符串型
			Log.i(LOG_TAG, "表名：" + name);
		}
		tb_cursor.close();

		try
		{
			String sql = "insert into shop_cart(ProductID,ImgFile,Product,Depiction,DisPrice,Buy_Num,isChoosed) values(?,?,?,?,?,?,?)";
			Log.i(LOG_TAG, "写入购物车：" + sql);
			this.database.execSQL(sql, params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (this.database != null)
			{
				this.database.close();
			}
		}
	}

	/**
	 * Removes every row from shop_cart.
	 */
	public void deleteOrder(Object[] params)
	{
		try
		{
			String sql = "delete from shop_cart";
			this.database.execSQL(sql);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (this.database != null)
			{
				this.database.close();
			}
		}
	}

	public void updateOrder(String RowID, String Buy_Num)
	{
		try
		{
			// Adds to the stored quantity rather than replacing it. A stored 2 with Buy_Num "3"
			// becomes 5, because SQLite converts the text operand to a number. The bound values
			// follow placeholder order, with the amount first and the id second.
			String sql = "update shop_cart set Buy_Num=(Buy_Num+?) where id=?";
			Log.i(LOG_TAG, sql);
			this.database.execSQL(sql, new Object[] {Buy_Num, RowID});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (this.database != null)
			{
				this.database.close();
			}
		}
	}

	/**
	 * selectionArgs supplies the id. All matched rows merge into one map, with later rows
	 * overwriting earlier ones. No match gives an empty map.
	 */
	public Map<String, String> viewOrder(String[] selectionArgs)
	{
		Map<String, String> map = new HashMap<String, String>();
		try
		{
			String sql = "select * from shop_cart where id=?";
			Cursor cursor = this.database.rawQuery(sql, selectionArgs);
			int colums = cursor.getColumnCount();
			while (cursor.moveToNext())
			{
				for (int i = 0; i < colums; i++)
				{
					String cols_name = cursor.getColumnName(i);
					String cols_value = cursor.getString(cursor.getColumnIndex(cols_name));

					if (cols_value == null)
					{
						cols_value = "";
					}

					map.put(cols_name, cols_value);
				}
			}

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (this.database != null)
			{
				this.database.close();
			}
		}

		return map;
	}

	/**
	 * Returns one map per shop_cart row, in the order the query yields them, or an empty list on
	 * failure.
	 */
	public List<Map<String, String>> listOrderMaps(String[] selectionArgs)
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		String sql = "select * from shop_cart";
		try
		{
			Cursor cursor = this.database.rawQuery(sql, selectionArgs);

			int colums = cursor.getColumnCount();

			while (cursor.moveToNext())
			{
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < colums; i++)
				{
					String cols_name = cursor.getColumnName(i);
					String cols_value = cursor.getString(cursor
							.getColumnIndex(cols_name));
					if (cols_value == null)
					{
						cols_value = "";
					}
					map.put(cols_name, cols_value);
				}

				list.add(map);
			}

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (this.database != null)
			{
				this.database.close();
			}
		}
		return list;
	}

}
