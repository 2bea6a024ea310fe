/*
 * Serves one video file in place, without copying it. uriForFile records the file in a static
 * field and returns a content URI that carries only the file's last path segment. openFile opens
 * that recorded file read-only, but only when the requested URI's last segment equals its name.
 * Because the record is a single static field, only the most recently registered file can be
 * opened. Every other provider operation does nothing.
 */
package com.obrivik.laptimer.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.File;
import java.io.FileNotFoundException;

public class VideoFileProvider
        extends ContentProvider
{
    public static Uri uriForFile( String _pathname, Context _ctx )
    {
        if ( Tracing.isClassEnabled( '!' ) ) {
            Tracing.TRACE( '!', 0, "call to VideoFileProvider::uriForFile (pathname: " + _pathname + ", .)" );
        }
        Uri _ret;
        // Replaces the single recorded file, so URIs from earlier calls fail unless they carry the
        // same last segment, in which case they open this new file.
        videoFile = new File( _pathname );
        // The authority must match the one registered in onCreate; the directory part of the path
        // is dropped and only the name is carried.
        _ret = Uri.parse( "content://com.example.tripmaster.videoprovider/" + Uri.fromFile( videoFile ).getLastPathSegment() );
        if ( Tracing.isClassEnabled( '!' ) ) {
            Tracing.TRACE( '!', 1, "VideoFileProvider::uriForFile () returns " + _ret );
        }
        return _ret;
    }

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate()
    {
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        // "*" matches a single path segment, the form uriForFile produces.
        uriMatcher.addURI( "com.example.tripmaster.videoprovider", "*", 1 );
        return true;
    }

    /**
     * Only file access is supported; these operations return null or 0.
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

    /**
     * Shared by uriForFile and every openFile call; while it is null, every open throws.
     */
    private static File videoFile;

    @Override
    public ParcelFileDescriptor openFile( Uri _uri, String _mode )
            throws FileNotFoundException
    {
        if ( Tracing.isClassEnabled( '!' ) ) {
            Tracing.TRACE( '!', 0, "call to VideoFileProvider::openFile (uri: " + _uri.toString() + ", mode: " + _mode + ")" );
        }
        int _match = uriMatcher.match( _uri );
        ParcelFileDescriptor _descriptor = null;
        if ( _match == 1 )
        {
            // Names are compared exactly, including case; nothing else about the URI is checked.
            if ( videoFile != null && Uri.fromFile( videoFile ).getLastPathSegment().equals( _uri.getLastPathSegment() ) )
            {
                // Opened read-only whatever _mode asks for; if the file has since disappeared,
                // open throws FileNotFoundException.
                _descriptor = ParcelFileDescriptor.open( videoFile, ParcelFileDescriptor.MODE_READ_ONLY );
                if ( Tracing.isClassEnabled( '!' ) ) {
                    Tracing.TRACE( '!', 1, "VideoFileProvider::openFile () returns " + _descriptor );
                }
            }
        }
        if ( _descriptor != null ) {
            return _descriptor;
        }
        if ( Tracing.isClassEnabled( '!' ) ) {
            Tracing.TRACE( '!', 1, "VideoFileProvider::openFile () returns throwing an exception" );
        }
        throw new FileNotFoundException( "Unsupported uri: " + _uri.toString() );
    }
}
