/*
 * Checks that the data holders survive a Java serialization round trip. Private fields are set
 * through reflection, then the object is written and read back in memory.
 */
package br.com.quarezo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** The data holders keep their values through Java serialization. */
public class ModelsTest {

	/**
	 * Reflection reaches the private field directly. Returning the same object lets calls nest, as
	 * in set(set(o, ...), ...).
	 */
	private static Object set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
		return o;
	}

	/**
	 * The result is a new object read from the bytes, so assertions see only what serialization
	 * kept.
	 */
	private static Object copy(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void mayorAndVenuesKeepTheirValues() throws Exception {
		// The nested User must be Serializable as well, or writeObject throws
		// NotSerializableException.
		Mayor mayor = (Mayor) copy(set(set(new Mayor(), "count", 7), "user", new User()));
		assertEquals(7, mayor.getCount());
		assertNotNull(mayor.getUser());

		Venues venues = (Venues) copy(set(set(new Venues(), "beenHere", 3), "venue", new Venue()));
		assertEquals(3, venues.getBeenHere());
		assertNotNull(venues.getVenue());
	}
}
