/*
 * Stand-in for the app's server (see StubServer): the records it keeps in memory.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Data {
	static class User {
		long id;
		String email, first, last, password, token, udid;
		Long image;
		final Set<Long> friends = new LinkedHashSet<Long>();	// users this one follows
		// by network: fb, twitter, tumblr, fsq, flickr
		final boolean[] connected = new boolean[5], share = new boolean[5];
		final List<String[]> invites = new ArrayList<String[]>();	// {network, network user id, message}
	}

	static class Postcard {
		long id, user, created;
		Long place, image;
		String theme, uuid, note;
		double lat, lng;
		boolean popular;
		final Set<Long> likes = new LinkedHashSet<Long>(), views = new LinkedHashSet<Long>(), tagged = new LinkedHashSet<Long>();
		final Set<String> shareOn = new LinkedHashSet<String>();
	}

	static class Place {
		long id, creator;
		String name, address;	// address: only places given one have it
		double lat, lng;
	}

	static class Comment {
		long id, postcard, user, created;
		String body;
	}

	static class Alert {
		long id, to, actor, created;
		String kind;
		Long postcard, comment;
		boolean read;
	}
}
