/*
 * Person extends User with the profile data of a person: whether the age is shown, a relationship
 * state with optional partner details, the most recent job and education, and full arrays of jobs
 * and educations. The data travels three ways. In parcelling, the Parcel constructor and
 * writeToParcel handle the User fields first and then these fields, in matching order. The
 * database path adds only the "job" and "education" text columns on top of what User stores. The
 * clone methods copy nested Job and Education objects by writing each to a Parcel and reading it
 * back.
 */
package ru.pelraro.my.remote.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;

import ru.pelraro.my.R;
import ru.pelraro.my.util.Utils;

public class Person extends User {
	@Override
	public String getFormUrl() {
		return null;
	}
	
	/**
	 * Parcelled as an int, 1 for true and 0 for false; any other value reads back as false.
	 */
	public boolean showAge;
	public boolean partnerConfirmed;
	public String partnerId;
	public String partnerFirstName, partnerLastName;
	
	/**
	 * Parcelled apart from the jobs array below. When built from a Cursor, only company is filled
	 * in and every other field keeps its default.
	 */
	public Job lastJob;
	/**
	 * From a Cursor only name is set, and type stays Undefined.
	 */
	public Education lastEducation;
	
	/**
	 * May be null or empty. clone rebuilds these arrays element by element.
	 */
	public Job[] jobs;
	public Education[] educations;
	
	/**
	 * Parcelled by ordinal, so it must not be null when writeToParcel runs. Writer and reader must
	 * also agree on the order of the constants.
	 */
	public RelationshipState relationshipState = RelationshipState.Unknown;
	
	/**
	 * Each constant gives the string sent to the server, a string resource for each gender, a
	 * resource for the word placed before a partner's name, and whether a partner goes with the
	 * state.
	 */
	public enum RelationshipState {
		/**
		 * Default state: server name "na", the same label for both genders, empty prepositions and
		 * no partner.
		 */
		Unknown {
			@Override
			public String serverName() {
				return "na";
			}

			@Override
			public int maleName() {
				return R.string.martial_unknown;
			}

			@Override
			public int femaleName() {
				return R.string.martial_unknown;
			}

			@Override
			public int malePreposition() {
				return R.string.empty;
			}

			@Override
			public int femalePreposition() {
				return R.string.empty;
			}

			@Override
			public boolean hasPartner() {
				return false;
			}
		},
		/**
		 * The label and the preposition are the same for both genders. This is one of the partner
		 * states.
		 */
		Civil {
			@Override
			public String serverName() {
				return "civil";
			}

			@Override
			public int maleName() {
				return R.string.martial_civil;
			}

			@Override
			public int femaleName() {
				return R.string.martial_civil;
			}

			@Override
			public int malePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public int femalePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}
		},
		/**
		 * The only constant whose male and female prepositions differ.
		 */
		Married {
			@Override
			public String serverName() {
				return "married";
			}

			@Override
			public int maleName() {
				return R.string.martial_married_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_married_female;
			}

			@Override
			public int malePreposition() {
				return R.string.martial_prep_na;
			}

			@Override
			public int femalePreposition() {
				return R.string.martial_prep_za;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}
		},
		/**
		 * Same label for both genders and no partner.
		 */
		LookingFor {
			@Override
			public String serverName() {
				return "looking_for";
			}

			@Override
			public int maleName() {
				return R.string.martial_looking_for;
			}

			@Override
			public int femaleName() {
				return R.string.martial_looking_for;
			}

			@Override
			public int malePreposition() {
				return R.string.empty;
			}

			@Override
			public int femalePreposition() {
				return R.string.empty;
			}

			@Override
			public boolean hasPartner() {
				return false;
			}
		},
		Divorced {
			@Override
			public String serverName() {
				return "divorced";
			}

			@Override
			public int maleName() {
				return R.string.martial_divorced;
			}

			@Override
			public int femaleName() {
				return R.string.martial_divorced;
			}

			@Override
			public int malePreposition() {
				return R.string.empty;
			}

			@Override
			public int femalePreposition() {
				return R.string.empty;
			}

			@Override
			public boolean hasPartner() {
				return false;
			}
		},
		NotMarried {
			@Override
			public String serverName() {
				return "not_married";
			}

			@Override
			public int maleName() {
				return R.string.martial_not_married_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_not_married_female;
			}

			@Override
			public int malePreposition() {
				return R.string.empty;
			}

			@Override
			public int femalePreposition() {
				return R.string.empty;
			}

			@Override
			public boolean hasPartner() {
				return false;
			}
		},
		Widow {
			@Override
			public String serverName() {
				return "widow";
			}

			@Override
			public int maleName() {
				return R.string.martial_widow_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_widow_female;
			}

			@Override
			public int malePreposition() {
				return R.string.empty;
			}

			@Override
			public int femalePreposition() {
				return R.string.empty;
			}

			@Override
			public boolean hasPartner() {
				return false;
			}

		},
		ShamMarriage {
			@Override
			public String serverName() {
				return "sham_marriage";
			}

			@Override
			public int maleName() {
				return R.string.martial_sham_marriage;
			}

			@Override
			public int femaleName() {
				return R.string.martial_sham_marriage;
			}

			@Override
			public int malePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public int femalePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}
		},
		/**
		 * The only partner state whose prepositions are both R.string.empty.
		 */
		Promiscous {
			@Override
			public String serverName() {
				return "promiscous";
			}

			@Override
			public int maleName() {
				return R.string.martial_promiscous_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_promiscous_female;
			}

			@Override
			public int malePreposition() {
				return R.string.empty;
			}

			@Override
			public int femalePreposition() {
				return R.string.empty;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}

		},
		Entangled {
			@Override
			public String serverName() {
				return "entangled";
			}

			@Override
			public int maleName() {
				return R.string.martial_entangled_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_entangled_female;
			}
			
			@Override
			public int malePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public int femalePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}

		},
		Engaged {
			@Override
			public String serverName() {
				return "engaged";
			}

			@Override
			public int maleName() {
				return R.string.martial_engaged_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_engaged_female;
			}

			@Override
			public int malePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public int femalePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}

		},
		HasFriend {
			@Override
			public String serverName() {
				return "has_friend";
			}

			@Override
			public int maleName() {
				return R.string.martial_has_friend;
			}

			@Override
			public int femaleName() {
				return R.string.martial_has_friend;
			}

			@Override
			public int malePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public int femalePreposition() {
				return R.string.martial_prep_s;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}

		},
		/**
		 * Has gendered labels but no partner, so both prepositions are empty.
		 */
		Single {
			@Override
			public String serverName() {
				return "single";
			}

			@Override
			public int maleName() {
				return R.string.martial_single_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_single_female;
			}

			@Override
			public int malePreposition() {
				return R.string.empty;
			}

			@Override
			public int femalePreposition() {
				return R.string.empty;
			}

			@Override
			public boolean hasPartner() {
				return false;
			}

		},
		/**
		 * The only constant that uses R.string.martial_prep_v.
		 */
		InLove {
			@Override
			public String serverName() {
				return "in_love";
			}

			@Override
			public int maleName() {
				return R.string.martial_in_love_male;
			}

			@Override
			public int femaleName() {
				return R.string.martial_in_love_female;
			}

			@Override
			public int malePreposition() {
				return R.string.martial_prep_v;
			}

			@Override
			public int femalePreposition() {
				return R.string.martial_prep_v;
			}

			@Override
			public boolean hasPartner() {
				return true;
			}

		};
		
		/**
		 * Text sent to the server for this state, such as "in_love" for InLove.
		 */
		public abstract String serverName();
		
		/**
		 * String resource id of the label for a male person. femaleName below is the same for a
		 * female person.
		 */
		public abstract int maleName();
		
		public abstract int femaleName();
		
		/**
		 * String resource id placed before the partner's name. States without a partner return
		 * R.string.empty.
		 */
		public abstract int malePreposition();
		
		public abstract int femalePreposition();
		
		/**
		 * True for eight of the thirteen constants: Civil, Married, ShamMarriage, Promiscous,
		 * Entangled, Engaged, HasFriend and InLove.
		 */
		public abstract boolean hasPartner();
	}
	
	/**
	 * One job entry: place, company, position and the enter and leave dates. It is Parcelable so
	 * it can travel inside a Person's parcel.
	 */
	public static class Job implements Parcelable, Cloneable {
		public int id;
		public int countryId;
		public String country;
		public int cityId;
		public String city;
		public Date enterDate;
		public Date leaveDate;
		public int companyId;
		public String company;		
		public String position;
		
		/**
		 * Mixes all ten fields, which are the same fields equals compares, so equal jobs give
		 * equal hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((city == null) ? 0 : city.hashCode());
			result = prime * result + cityId;
			result = prime * result + ((company == null) ? 0 : company.hashCode());
			result = prime * result + companyId;
			result = prime * result + ((country == null) ? 0 : country.hashCode());
			result = prime * result + countryId;
			result = prime * result + ((enterDate == null) ? 0 : enterDate.hashCode());
			result = prime * result + id;
			result = prime * result + ((leaveDate == null) ? 0 : leaveDate.hashCode());
			result = prime * result + ((position == null) ? 0 : position.hashCode());
			return result;
		}

		/**
		 * Requires the exact same class, so an instance of a subclass is never equal to a plain
		 * Job. Null string and date fields equal only null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Job other = (Job) obj;
			if (city == null) {
				if (other.city != null)
					return false;
			} else if (!city.equals(other.city))
				return false;
			if (cityId != other.cityId)
				return false;
			if (company == null) {
				if (other.company != null)
					return false;
			} else if (!company.equals(other.company))
				return false;
			if (companyId != other.companyId)
				return false;
			if (country == null) {
				if (other.country != null)
					return false;
			} else if (!country.equals(other.country))
				return false;
			if (countryId != other.countryId)
				return false;
			if (enterDate == null) {
				if (other.enterDate != null)
					return false;
			} else if (!enterDate.equals(other.enterDate))
				return false;
			if (id != other.id)
				return false;
			if (leaveDate == null) {
				if (other.leaveDate != null)
					return false;
			} else if (!leaveDate.equals(other.leaveDate))
				return false;
			if (position == null) {
				if (other.position != null)
					return false;
			} else if (!position.equals(other.position))
				return false;
			return true;
		}

		public Job() {
			
		}
		
		/**
		 * Must read the fields in exactly the order writeToParcel writes them. A mismatch shifts
		 * every later value, including the Person fields that follow.
		 */
		public Job(Parcel source) {
			id = source.readInt();
			countryId = source.readInt();
			country = Utils.readStringSafely(source);
			cityId = source.readInt();
			city = Utils.readStringSafely(source);
			// A null date is written as 0, and readDate turns a 0 back into null.
			enterDate = readDate(source);
			leaveDate = readDate(source);
			companyId = source.readInt();
			company = Utils.readStringSafely(source);
			position = Utils.readStringSafely(source);
		}
		
		/**
		 * The leading newline puts each job on its own line when Person.toString prints the array.
		 */
		@Override
		public String toString() {
			return "\nJob [id=" + id + ", countryId=" + countryId
					+ ", country=" + country + ", cityId=" + cityId + ", city="
					+ city + ", enterDate=" + enterDate + ", leaveDate="
					+ leaveDate + ", companyId=" + companyId + ", company="
					+ company + ", position=" + position + "]";
		}
		
		/**
		 * Copies by writing this Job into a fresh Parcel and reading it back, so every field goes
		 * through the same path as real parcelling. The dates are therefore new Date objects, and
		 * a null date stays null.
		 */
		@Override
		public Job clone() throws CloneNotSupportedException {
			Parcel p = Parcel.obtain();
			writeToParcel(p, 0);
			p.setDataPosition(0);
			Job j = Job.CREATOR.createFromParcel(p);
			p.recycle();
			return j;
		}

		/**
		 * Used by clone and by Person's Parcel constructor to read the jobs array.
		 */
		public static final Parcelable.Creator<Job> CREATOR = new Parcelable.Creator<Job>() {

			@Override
			public Job createFromParcel(Parcel source) {
				return new Job(source);
			}

			@Override
			public Job[] newArray(int size) {
				return new Job[size];
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Null strings go through Utils.writeToParcelSafely. A null date is written as 0, so a
		 * date at exactly the epoch also reads back as null: new Date(0) writes 0 and readDate
		 * returns null.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(countryId);
			Utils.writeToParcelSafely(dest, country);
			dest.writeInt(cityId);
			Utils.writeToParcelSafely(dest, city);
			dest.writeLong(enterDate == null ? 0 : enterDate.getTime());
			dest.writeLong(leaveDate == null ? 0 : leaveDate.getTime());
			dest.writeInt(companyId);
			Utils.writeToParcelSafely(dest, company);
			Utils.writeToParcelSafely(dest, position);
		}
	}
	
	/**
	 * One education entry: institution, place, dates, type, faculty and cathedra. It is parcelled
	 * and cloned the same way as Job.
	 */
	public static class Education implements Parcelable, Cloneable {
		public int id;
		public int instituteId;
		public String name;
		public int countryId;
		public String country;
		public int cityId;
		public String city;
		public Date enterDate;
		public Date leaveDate;
		/**
		 * Defaults to Undefined because it is parcelled by ordinal; a null type would fail in
		 * writeToParcel.
		 */
		public Type type = Type.Undefined;
		
		public int facultyId;
		public String facultyName;
		public int cathedraId;
		public String cathedraName;
		
		public Education() {
			
		}
		
		/**
		 * Reads the fields in the order writeToParcel writes them. type is rebuilt from its
		 * ordinal, so an int outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		 */
		public Education(Parcel source) {
			id = source.readInt();
			instituteId = source.readInt();
			name = Utils.readStringSafely(source);
			countryId = source.readInt();
			country = Utils.readStringSafely(source);
			cityId = source.readInt();
			city = Utils.readStringSafely(source);
			// As in Job, a null enterDate or leaveDate is written as 0 and reads back as null.
			enterDate = readDate(source);
			leaveDate = readDate(source);
			type = Type.values()[source.readInt()];
			facultyId = source.readInt();
			facultyName = Utils.readStringSafely(source);
			cathedraId = source.readInt();
			cathedraName = Utils.readStringSafely(source);
		}
		
		/**
		 * systemName gives the text for each kind of institution, with "n/a" for Undefined.
		 */
		public enum Type {
			Undefined {
				@Override
				public String systemName() {
					return "n/a";
				}
			},
			School {
				@Override
				public String systemName() {
					return "school";
				}
			},
			Institute {
				@Override
				public String systemName() {
					return "institute";
				}
			},
			College {
				@Override
				public String systemName() {
					return "college";
				}
			};			
			
			public abstract String systemName();
		}
		
		/**
		 * Covers all fourteen fields, the same set that equals checks.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + cathedraId;
			result = prime * result + ((cathedraName == null) ? 0 : cathedraName.hashCode());
			result = prime * result + ((city == null) ? 0 : city.hashCode());
			result = prime * result + cityId;
			result = prime * result + ((country == null) ? 0 : country.hashCode());
			result = prime * result + countryId;
			result = prime * result + ((enterDate == null) ? 0 : enterDate.hashCode());
			result = prime * result + facultyId;
			result = prime * result + ((facultyName == null) ? 0 : facultyName.hashCode());
			result = prime * result + id;
			result = prime * result + instituteId;
			result = prime * result + ((leaveDate == null) ? 0 : leaveDate.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		/**
		 * type is compared with != because enum constants are singletons; the other fields are
		 * compared the same way as in Job.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Education other = (Education) obj;
			if (cathedraId != other.cathedraId)
				return false;
			if (cathedraName == null) {
				if (other.cathedraName != null)
					return false;
			} else if (!cathedraName.equals(other.cathedraName))
				return false;
			if (city == null) {
				if (other.city != null)
					return false;
			} else if (!city.equals(other.city))
				return false;
			if (cityId != other.cityId)
				return false;
			if (country == null) {
				if (other.country != null)
					return false;
			} else if (!country.equals(other.country))
				return false;
			if (countryId != other.countryId)
				return false;
			if (enterDate == null) {
				if (other.enterDate != null)
					return false;
			} else if (!enterDate.equals(other.enterDate))
				return false;
			if (facultyId != other.facultyId)
				return false;
			if (facultyName == null) {
				if (other.facultyName != null)
					return false;
			} else if (!facultyName.equals(other.facultyName))
				return false;
			if (id != other.id)
				return false;
			if (instituteId != other.instituteId)
				return false;
			if (leaveDate == null) {
				if (other.leaveDate != null)
					return false;
			} else if (!leaveDate.equals(other.leaveDate))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (type != other.type)
				return false;
			return true;
		}

		/**
		 * Starts with a newline for the same reason as Job.toString.
		 */
		@Override
		public String toString() {
			return "\nEducation [id=" + id + ", instituteId=" + instituteId
					+ ", name=" + name + ", countryId=" + countryId
					+ ", country=" + country + ", cityId=" + cityId + ", city="
					+ city + ", enterDate=" + enterDate + ", leaveDate="
					+ leaveDate + ", type=" + type + ", facultyId=" + facultyId
					+ ", facultyName=" + facultyName + ", cathedraId="
					+ cathedraId + ", cathedraName=" + cathedraName + "]";
		}

		/**
		 * Copies through a Parcel round trip, like Job.clone, so the dates come back as new Date
		 * objects and a date of 0 becomes null.
		 */
		@Override
		public Education clone() throws CloneNotSupportedException {
			Parcel p = Parcel.obtain();
			writeToParcel(p, 0);
			p.setDataPosition(0);
			Education e = CREATOR.createFromParcel(p);
			p.recycle();
			return e;
		}

		public static final Parcelable.Creator<Education> CREATOR = new Parcelable.Creator<Education>() {

			@Override
			public Education createFromParcel(Parcel source) {
				return new Education(source);
			}

			@Override
			public Education[] newArray(int size) {
				return new Education[size];
			}
		};
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(instituteId);
			Utils.writeToParcelSafely(dest, name);
			dest.writeInt(countryId);
			Utils.writeToParcelSafely(dest, country);
			dest.writeInt(cityId);
			Utils.writeToParcelSafely(dest, city);
			dest.writeLong(enterDate == null ? 0 : enterDate.getTime());
			dest.writeLong(leaveDate == null ? 0 : leaveDate.getTime());
			// Written as an ordinal, so Type's constant order must stay the same between writing
			// and reading.
			dest.writeInt(type.ordinal());
			dest.writeInt(facultyId);
			Utils.writeToParcelSafely(dest, facultyName);
			dest.writeInt(cathedraId);
			Utils.writeToParcelSafely(dest, cathedraName);
		}
	}
	
	
	public Person() {
	}
	
	/**
	 * Reverses the 0-for-null rule used when dates are written: a stored 0 gives null, and 1000
	 * gives new Date(1000).
	 */
	private static Date readDate(Parcel source) {
		long time = source.readLong();
		return time == 0 ? null : new Date(time);
	}
	
	/**
	 * super(source) must run first because User's fields come first in the stream. The reads below
	 * then follow writeToParcel field for field.
	 */
	public Person(Parcel source) {
		super(source);
		
		showAge = source.readInt() == 1;	
		// Indexes values() with the stored ordinal. An ordinal from a different constant order
		// would map to the wrong state or go out of range.
		relationshipState = RelationshipState.values()[source.readInt()];
		partnerConfirmed = source.readInt() == 1;		
		partnerId = Utils.readStringSafely(source);
		partnerFirstName = Utils.readStringSafely(source);
		partnerLastName = Utils.readStringSafely(source);
		
		// lastJob and lastEducation are read with their class loaders; each may come back null.
		lastJob = (Job) Utils.readParcelableSafely(source, Job.class.getClassLoader());
		lastEducation = (Education) Utils.readParcelableSafely(source, Education.class.getClassLoader());
		
		// The arrays are rebuilt with the matching CREATOR and may be null.
		jobs = Utils.readParcelableArraySafely(source, Job.CREATOR);
		educations = Utils.readParcelableArraySafely(source, Education.CREATOR);
		
	}
	
	/**
	 * Reads only the optional "job" and "education" columns on top of User's columns.
	 * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent; the catch
	 * leaves the field null, so cursors without these columns still work.
	 */
	public Person(Cursor cursor) {
		super(cursor);
		
		try {
			String job = cursor.getString(cursor.getColumnIndexOrThrow("job"));
			// A null or empty value leaves lastJob null. Otherwise a Job is made holding only the
			// company text.
			if (!TextUtils.isEmpty(job)) {
				lastJob = new Job();
				lastJob.company = job;
			}
		} catch (IllegalArgumentException e) {
		}
		try {
			String education = cursor.getString(cursor.getColumnIndexOrThrow("education"));
			// Same rule as for job: an empty value means no lastEducation, and otherwise only name
			// is set.
			if (!TextUtils.isEmpty(education)) {
				lastEducation = new Education();
				lastEducation.name = education;
			}
		} catch (IllegalArgumentException e) {
		}
	}
	

	/**
	 * Builds a Person through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
		@Override
		public Person createFromParcel(Parcel source) {
			return new Person(source);
		}

		@Override
		public Person[] newArray(int size) {
			return new Person[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the User fields first and then these fields, in the order the Parcel constructor
	 * reads them. Booleans become 1 or 0, and relationshipState becomes its ordinal.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(showAge ? 1 : 0);
		dest.writeInt(relationshipState.ordinal());
		dest.writeInt(partnerConfirmed ? 1 : 0);		
		Utils.writeToParcelSafely(dest, partnerId);		
		Utils.writeToParcelSafely(dest, partnerFirstName);		
		Utils.writeToParcelSafely(dest, partnerLastName);
		
		// Nested objects and arrays go through Utils.writeToParcelSafely, which the Parcel
		// constructor pairs with readParcelableSafely and readParcelableArraySafely.
		Utils.writeToParcelSafely(dest, lastJob, flags);
		Utils.writeToParcelSafely(dest, lastEducation, flags);
		
		Utils.writeToParcelSafely(dest, jobs, flags);
		Utils.writeToParcelSafely(dest, educations, flags);		
	}
	
	/**
	 * Adds to the values built by User.writeToContentValues. The columns mirror the Cursor
	 * constructor: a job with a null company is not stored. An empty company is stored but reads
	 * back as no lastJob.
	 */
	@Override
	public ContentValues writeToContentValues() {
		ContentValues cv = super.writeToContentValues();
		if (lastJob != null && lastJob.company != null) {
			cv.put("job", lastJob.company);
		}
		if (lastEducation != null && lastEducation.name != null) {
			cv.put("education", lastEducation.name);
		}
		return cv;
	}

	/**
	 * Lists only the fields declared here, with each nested Job or Education on its own line.
	 */
	@Override
	public String toString() {
		return "Person [showAge=" + showAge + ", relationshipState="
				+ relationshipState + ", partnerConfirmed="
				+ partnerConfirmed + ", partnerId="
				+ partnerId + ", partnerFirstName="
				+ partnerFirstName + ", partnerLastName=" + partnerLastName
				+ ", lastJob=" + lastJob
				+ ", lastEducation=" + lastEducation + ", jobs="
				+ Arrays.toString(jobs) + ", educations="
				+ Arrays.toString(educations) + "]";
	}

	/**
	 * Starts from User's clone and then replaces jobs and educations with new arrays whose
	 * elements are cloned one by one. Every element must be non-null. A null or empty array is
	 * left as super.clone returned it. lastJob and lastEducation are not cloned here.
	 */
	@Override
	public Person clone() throws CloneNotSupportedException {
		Person c = (Person) super.clone();
		if (jobs != null && jobs.length > 0) {
			c.jobs = new Job[jobs.length];
			for (int i  = 0; i < jobs.length; i++) {
				c.jobs[i] = jobs[i].clone();
			}
		}
		if (educations != null && educations.length > 0) {
			c.educations = new Education[educations.length];
			for (int i  = 0; i < educations.length; i++) {
				c.educations[i] = educations[i].clone();
			}
		}
		return c;
	}

	
}
