/*
 * Orders HashMap rows by the String stored under campo, ascending by default and keyed on "nombre"
 * when no field is given; every map must hold a non-null String under that key.
 */
package com.quavilix.multiplayertute.util;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Comparador de usuarios para ordenar listado por campo
 */
public class UsuariosComparator implements Comparator{

	//descendente=false => orden ASC
	boolean descendente=false;
	String campo="nombre";
	
	
	public UsuariosComparator(String campo) {
		this.campo = campo;
	}
	
	public UsuariosComparator() {
	}
	
	public UsuariosComparator(String campo,boolean descendente) {
		this.campo = campo;
		this.descendente=descendente;
	}
	
	public int compare(Object object1, Object object2) {
		if(!this.descendente){	    
			String obj1Value = (String) ((HashMap)object1).get(campo);
		    String obj2Value = (String) ((HashMap)object2).get(campo);
		    return obj1Value.compareTo(obj2Value);
		}else{
			String obj1Value = (String) ((HashMap)object1).get(campo);
		    String obj2Value = (String) ((HashMap)object2).get(campo);
		    // Swapping the operands reverses the order without negating the result.
		    return obj2Value.compareTo(obj1Value);
		}
	  }
	
}
