/*
 * Maps each CallButtonImageView.Type ordinal back to its constant for lookup by number.
 */
package com.lanmezo.universal.internal.view;

import android.util.SparseArray;

final class TypeByOrdinal extends SparseArray<CallButtonImageView.Type>
{
	TypeByOrdinal()
	{
		for ( CallButtonImageView.Type type : CallButtonImageView.Type.values() )
		{
			put(type.ordinal(), type);
		}
	}
}
