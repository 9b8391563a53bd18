/*
 * Told the new cache state of the file with the given name.
 */
package com.mitedor.usadonm;

public interface ItemStatusListener
{
   void onStatusChanged(String fileName, CacheItem.CacheState state);
}
