/*
 * Stateless Android helpers, each usable on its own: checking that external storage is mounted,
 * checking whether any activity answers the barcode scan intent, finding the device's first
 * non-loopback IPv4 address, scaling and decoding bitmaps, and turning a packed version number
 * into text.
 */
package com.evlaren.mobile.nvr.utility;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.evlaren.mobile.nvr.MainActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class UtilityFunction {
    static public boolean CheckSDCard() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    static public boolean CheckQRCodeScanner( MainActivity Activity ) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones an implicit startActivity can reach.
        List<ResolveInfo> list = Activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if( list.size()==0 )
            return false;
        else
            return true;
    }

    static public String GetLocalIpAddress() {
        // This value is returned when no interface has a matching address or when enumeration
        // throws SocketException.
        String szIPv4Address = "0.0.0.0";
        try {
            List<NetworkInterface> mylist = Collections.list(NetworkInterface.getNetworkInterfaces());
            SearchLoop:
            for (NetworkInterface ni : mylist ) {
                List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for (InetAddress address : ialist ){
                    if (!address.isLoopbackAddress() && InetAddressUtils.isIPv4Address(address.getHostAddress()))
                    {
                        szIPv4Address = address.getHostAddress();
                        // The labelled break leaves both loops at the first match, so the result
                        // depends on the order in which the interfaces are enumerated.
                        break SearchLoop;
                    }
                }
            }
        }
        catch( SocketException e ) {
        }
        return szIPv4Address;
    }

    static public Bitmap ScaleBitmap( Bitmap src, int nHeight, int nWidth ) {
        Bitmap bitmap = null;
        if( nHeight>0 && nWidth>0 ) {
            // Both scale factors come from the shorter sides, and one factor is used on both axes
            // to keep the aspect ratio. For a 480x800 target and a 240x320 source, the scale is
            // 480/240 = 2.0, giving 480x640; a non-positive size returns null.
            int deviceH = Math.min(nHeight, nWidth);
            int bmpH = Math.min(src.getHeight(), src.getWidth());
            float scale = (float) (deviceH) / (float) (bmpH);
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        }
        return bitmap;
    }

    // Each of the four low bytes of nVersion is one version component, most significant first.
    static public String ParseVersionString( long nVersion ) {
        int nVersion4 = (int)(nVersion%256);
        long l = (nVersion-nVersion4)/256L;
        int nVersion3 = (int)(l%256);
        l = (l-nVersion3)/256L;
        int nVersion2 = (int)(l%256);
        int nVersion1 = (int)((l-nVersion2)/256L%256);
        return "v" + nVersion1 + "." + nVersion2 + "." + nVersion3 + "." + nVersion4;
    }

    static public Bitmap ByteArray2Image( byte[] pImage ) {
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inPurgeable = true;
        // A sample size of 2 decodes half the width and half the height, so a 1280x720 image comes
        // back as 640x360; decodeByteArray returns null for data it cannot decode.
        bfOptions.inSampleSize = 2;
        return BitmapFactory.decodeByteArray(pImage, 0, pImage.length, bfOptions);
    }
}
