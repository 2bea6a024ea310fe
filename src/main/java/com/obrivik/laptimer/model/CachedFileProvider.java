/*
 * Makes a file shareable by copying it to the first writable of three locations and returning a
 * URI for the copy. For the cache location it also acts as the content provider behind that URI.
 * uriForFile and openFile must agree on two things: the "export" subdirectory of the app cache and
 * the provider authority string. openFile resolves a URI's last segment back to a file in that
 * directory and opens it read-only. Every other provider operation does nothing.
 */
package com.obrivik.laptimer.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CachedFileProvider
		extends ContentProvider
{
	/**
	 * Copies in 1 KB chunks until read returns -1 at end of stream; try-with-resources closes both
	 * streams even when a read or write throws. An existing _dst is truncated by FileOutputStream.
	 */
	private static void copyFile( File _src, File _dst )
			throws IOException
	{
		try ( InputStream in = new FileInputStream( _src );
			  OutputStream out = new FileOutputStream( _dst ) )
		{
			byte[] buf = new byte[1024];
			int len;
			while ( ( len = in.read( buf ) ) > 0 )
			{
				out.write( buf, 0, len );
			}
		}
	}

	/**
	 * Tries, in order, the external storage root, the public Downloads directory, then the app
	 * cache "export" directory. Only the cache branch returns a content URI; the others return a
	 * file URI to the copy. Returns null when the copy fails. Copies are named by the
	 * source's last path segment, so same-named files from different folders replace one another.
	 */
	public static Uri uriForFile( String _pathname, Context _ctx )
	{
		if ( Tracing.isClassEnabled( '!' ) ) {
			Tracing.TRACE( '!', 0, "call to CachedFileProvider::uriForFile (pathname: " + _pathname + ", .)" );
		}

		Uri _uri = null;
		File _file = new File( _pathname );

		// A branch is chosen only by directory writability; a copy that fails in one branch does
		// not fall through to the next.
		if ( !Environment.getExternalStorageDirectory().canWrite() )
		{
			if ( Tracing.isClassEnabled( '!' ) ) {
				Tracing.TRACEW( '!', 4, "SD card cannot be written for this device and OS version, falling back to external storage" );
			}
			if ( !Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canWrite())
			{
				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACEW( '!', 4, "external storage cannot be written for this device and OS version, falling back to FileProvider" );
				}
				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACE( '!', 4, "using cached directory to provide content" );
				}
				// This path must match the one openFile rebuilds, or the returned content URI will
				// not resolve.
				File _cacheDir = new File( _ctx.getCacheDir().getAbsolutePath() + File.separator + "export" );

				Tracing.TRACE( '!', 4, "export directory is " + _cacheDir.toString() );

				if ( !_cacheDir.exists() )
				{
					// A failed mkdirs is only traced; the copy then throws an IOException and the
					// method returns null.
					boolean _canCreate = _cacheDir.mkdirs();
					if ( Tracing.isClassEnabled( '!' ) ) {
						if ( _canCreate ) {
							Tracing.TRACE( '!', 4, "export directory created" );
						} else {
							Tracing.TRACEE( '!', 4, "export directory could not be created" );
						}
					}
				}

				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACE( '!', 4, "copying file to export directory" );
				}

				try {
					File _dst = new File( _cacheDir, Uri.fromFile( _file ).getLastPathSegment() );
					// An existing copy with the same name is deleted first; the result of delete
					// is not checked.
					if ( _dst.canRead() )
					{
						if ( Tracing.isClassEnabled( '!' ) ) {
							Tracing.TRACE( '!', 4, "new file exists, deleting it" );
						}
						_dst.delete();
					}

					copyFile( _file, _dst );

					if ( Tracing.isClassEnabled( '!' ) ) {
						Tracing.TRACE( '!', 4, "file copied to physical path successfully: " + _dst.toString() );
					}
					// The authority must equal the one registered in onCreate, and only the bare
					// file name goes into the path; openFile maps it back into the export
					// directory.
					_uri = Uri.parse( "content://com.example.tripmaster.fileprovider/" + _dst.getName() );
				} catch ( IOException _ex ) {
					// On failure the stack trace is printed and _uri stays null.
					_ex.printStackTrace();
				}
			} else {
				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACE( '!', 4, "using public external storage dir to provide content" );
				}
				try {
					String _filename = Uri.fromFile( _file ).getLastPathSegment();
					File _dst = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ), _filename );
					if ( _dst.canRead() )
					{
						if ( Tracing.isClassEnabled( '!' ) ) {
							Tracing.TRACE( '!', 4, "new file exists, deleting it" );
						}
						_dst.delete();
					}
					if ( Tracing.isClassEnabled( '!' ) ) {
						Tracing.TRACE( '!', 4, "copying file " + _file + " to " + _dst + " ..." );
					}
					CachedFileProvider.copyFile( _file, _dst );
					if ( Tracing.isClassEnabled( '!' ) ) {
						Tracing.TRACE( '!', 4, "copying finished" );
					}
					// A file URI points straight at the copy, so this provider takes no part in
					// opening it.
					_uri = Uri.fromFile( _dst );
					if ( Tracing.isClassEnabled( '!' ) ) {
						Tracing.TRACE( '!', 4, "corresponding URI: " + _uri );
					}
				} catch ( IOException _ex ) {
					if ( Tracing.isClassEnabled( '!' ) ) {
						Tracing.TRACEW( '!', 4, "failed providing cached file!" );
					}
					_ex.printStackTrace();
				}
			}
		} else {
			if ( Tracing.isClassEnabled( '!' ) ) {
				Tracing.TRACE( '!', 4, "using SD card to provide content" );
			}
			try {
				String _filename = Uri.fromFile( _file ).getLastPathSegment();
				File _dst = new File( Environment.getExternalStorageDirectory().getAbsolutePath(), _filename );
				if ( _dst.canRead() ) {
					_dst.delete();
				}
				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACE( '!', 4, "copying file " + _file + " to " + _dst + " ..." );
				}
				CachedFileProvider.copyFile( _file, _dst );
				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACE( '!', 4, "copying finished" );
				}
				_uri = Uri.fromFile( _dst );
				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACE( '!', 4, "corresponding URI: " + _uri );
				}
			} catch ( IOException _ex ) {
				if ( Tracing.isClassEnabled( '!' ) ) {
					Tracing.TRACEW( '!', 4, "failed providing cached file!" );
				}
				_ex.printStackTrace();
			}
		}
		if ( Tracing.isClassEnabled( '!' ) ) {
			Tracing.TRACE( '!', 1, "CachedFileProvider::uriForFile () returns " + _uri );
		}
		return _uri;
	}

	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate()
	{
		uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		// "*" matches exactly one path segment, so a URI with nested segments gets NO_MATCH and
		// openFile throws.
		uriMatcher.addURI( "com.example.tripmaster.fileprovider", "*", 1 );
		return true;
	}

	/**
	 * Only file access is supported: query, getType, insert, delete and update do nothing and
	 * return null or 0.
	 */
	@Override
	public Cursor query( Uri _uri, String[] _projection, String _selection, String[] _selectionArgs, String _sortOrder )
	{
		return null;
	}

	@Override
	public String getType( Uri _uri )
	{
		return null;
	}

	@Override
	public Uri insert( Uri _uri, ContentValues _values )
	{
		return null;
	}

	@Override
	public int delete( Uri _uri, String _selection, String[] _selectionArgs )
	{
		return 0;
	}

	@Override
	public int update( Uri _uri, ContentValues _values, String _selection, String[] _selectionArgs )
	{
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile( Uri _uri, String _mode )
			throws FileNotFoundException
	{
		if ( Tracing.isClassEnabled( '!' ) ) {
			Tracing.TRACE( '!', 0, "call to CachedFileProvider::openFile (uri: " + _uri.toString() + ", mode: " + _mode + ")" );
		}
		int _match = uriMatcher.match( _uri );
		ParcelFileDescriptor _descriptor = null;
		if ( _match == 1 )
		{
			String _name = _uri.getLastPathSegment();
			// keep only the file name so the path cannot leave the export directory
			if ( _name != null ) {
				_name = new File( _name ).getName();
			}
			// Rebuilds the same cache "export" path that uriForFile copies into.
			String _path = getContext().getCacheDir() + File.separator + "export" + File.separator + _name;
			File _exportFile = new File( _path );
			// Opens read-only whatever _mode asks for; a missing file makes open throw
			// FileNotFoundException itself.
			_descriptor = ParcelFileDescriptor.open( _exportFile, ParcelFileDescriptor.MODE_READ_ONLY );
			if ( Tracing.isClassEnabled( '!' ) ) {
				Tracing.TRACE( '!', 1, "CachedFileProvider::openFile () returns " + _descriptor );
			}
		}
		if ( _descriptor != null ) {
			return _descriptor;
		}
		// Reached only for URIs that did not match the pattern.
		throw new FileNotFoundException( "Unsupported uri: " + _uri.toString() );
	}
}
