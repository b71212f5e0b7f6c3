/*
 * Contract for an input widget holding a typed value, an id, a change listener and an active flag.
 */
package abbi.io.abbisdk;

public interface CtaElement {
	Object getValue( );
	String getType( );
	long getCtaId( );

	void setListener(WidgetChangeListener widgetChangeListener);
	void setValue( Object data );
	void setWidget( InputStep inputStep );
	boolean isActive();
}
