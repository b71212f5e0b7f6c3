/*
 * An image view measured as a square: onMeasure passes the width spec for both dimensions, so
 * height follows width.
 */
package abbi.io.abbisdk;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

	public SquareImageView( Context context ) {
		super( context );
	}


	@Override
	public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		super.onMeasure( widthMeasureSpec, widthMeasureSpec );
	}
}
