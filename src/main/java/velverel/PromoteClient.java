/*
 * Sends a promotion request as a GET query built from the stored user id and the caller's entry
 * fields. It then lazily parses the server's text reply into parallel arrays that the getters
 * read. submitEntry clears earlier data, reads the user id and starts the request. updateState
 * runs once the base transaction reports state 4, either directly or through getState or any
 * getter while responseParsed is false. It checks the header, stores the returned id, and walks
 * each entry record, whose sections start with markers and whose fields are split by "~" and "^".
 * Getters return null, 0 or an error code and set result when parsing fails or an index is out of
 * range.
 */
package velverel;

public class PromoteClient extends NetTransaction
{
	// it's pretty dumb to have to hardcode all this!
	private final static String HEADER_PREFIX = "*p|";
	/**
	 * This prefix itself begins with HEADER_PREFIX, so updateState has to test it separately or an
	 * invalid-entry reply would pass the header check.
	 */
	private final static String INVALID_ENTRY_PREFIX = "*p|invalidentry";
    /**
     * Query parameter names that submitEntry appends as key=value pairs.
     */
    private final static String HID_KEY = "hid";
	private final static String X_KEY = "x";
	private final static String Y_KEY = "y";
	private final static String CRC_KEY = "crc";
	private final static String TRL_KEY = "trl";
	private final static String EXCL_KEY = "excl";
	private final static String G_KEY = "g";

	// with the sub images we've maxed it out at 3
	private final static int SUB_ITEM_COUNT = 3, MAX_ITEMS_PER_ENTRY = 10;

	/**
	 * Set only when updateState reads exactly promoteCount entries; while it is false, each getter
	 * and getState parses the reply again first.
	 */
	private boolean responseParsed = false;
	
	/**
	 * Stays 0 until a full parse succeeds, so before then every getter's range check rejects every
	 * entry index.
	 */
	private int entryCount = 0;
	private String titles[] = null;
	private String descriptions[] = null;
	private String links[] = null;
	private String thumbnails[] = null;
	/**
	 * Holds SUB_ITEM_COUNT slots per entry, so entry 2, sub image 1 sits at 2*3+1 = 7.
	 */
	private String images[] = null;
	private String adTexts[] = null;
	/**
	 * linkNames, linkIds and linkOffsets hold MAX_ITEMS_PER_ENTRY slots per entry, so entry 1,
	 * link 4 sits at 1*10+4 = 14.
	 */
	private String linkNames[] = null;
	private String shapes[] = null;
	private int adIds[] = null;
	private int linkIds[] = null;
	private int linkOffsets[] = null;
	private int linkCounts[] = null;
	private int shapeTypes[] = null;
	private int shapeIds[] = null;

	
	public PromoteClient(String baseURL)
	{
		// Java requires the super call first, so the null check runs after the concatenation; a
		// null baseURL still ends in the NullPointerException thrown below.
		super(baseURL + "promoteex.php");
		if (baseURL == null)
		{
			System.out.println("NetPromote constructed with null baseURL");
			throw new NullPointerException();
		}
		result = SUCCESS;
	}

	/**
	 * Nulls the first entryCount slots of each array, then drops all arrays and sets entryCount to
	 * 0. A positive argument allocates fresh arrays sized from it; zero or a negative value leaves
	 * them null. The clearing loop relies on the old entryCount, so it must run before entryCount
	 * is reset.
	 */
	public void resetEntries(int entryToAllocate)
	{
		// Clear all data
		for (int entry = 0 ; entry < entryCount ; entry++)
		{
			if (titles  != null)
			{
				titles[entry] = null;
			}
			if (descriptions  != null)
			{
				descriptions[entry] = null;
			}
			if (links  != null)
			{
				links[entry] = null;
			}
			if (thumbnails  != null)
			{
				thumbnails[entry] = null;
			}
			if (images  != null)
			{
				for (int subImage = 0 ; subImage < SUB_ITEM_COUNT ; subImage++)
				{
					if (images[(entry * SUB_ITEM_COUNT) + subImage] != null)
					{
						images[(entry * SUB_ITEM_COUNT) + subImage] = null;
					}
				}
			}
			if (adTexts  != null)
			{
				if (adTexts[entry] != null)
				{
					adTexts[entry] = null;
				}
			}
			if (linkNames  != null)
			{
				for (int link = 0 ; link < MAX_ITEMS_PER_ENTRY ; link++)
				{
					if (linkNames[(entry * MAX_ITEMS_PER_ENTRY) + link] != null)
					{
						linkNames[(entry * MAX_ITEMS_PER_ENTRY) + link] = null;
					}
				}
			}
			if (shapes  != null)
			{
				if (shapes[entry] != null)
				{
					shapes[entry] = null;
				}
			}
		}
			
		// Set internal variables to null
		titles  = null;
		descriptions  = null;
		links  = null;
		thumbnails  = null;
		images  = null;
		adTexts  = null;
		linkNames  = null;
		shapes  = null;
		
		adIds = null;
		linkIds = null;
		linkOffsets = null;
		linkCounts = null;
		shapeTypes = null;
		shapeIds = null;

		entryCount = 0;
			
		// Allocate necessary internal variables, if possible
		if (entryToAllocate > 0)
		{
			// Fresh arrays start empty, and entryCount stays 0 here; only updateState raises it
			// after a full parse.
			titles = new String[entryToAllocate];
			descriptions = new String[entryToAllocate];
			links = new String[entryToAllocate];
			thumbnails = new String[entryToAllocate];
			images = new String[entryToAllocate * SUB_ITEM_COUNT];
			adTexts = new String[entryToAllocate];
			adIds = new int[entryToAllocate];
			linkNames = new String[entryToAllocate * MAX_ITEMS_PER_ENTRY];
			linkIds = new int[entryToAllocate * MAX_ITEMS_PER_ENTRY];
			linkOffsets = new int[entryToAllocate * MAX_ITEMS_PER_ENTRY];
			linkCounts = new int[entryToAllocate];
			shapes = new String[entryToAllocate];
			shapeTypes = new int[entryToAllocate];
			shapeIds = new int[entryToAllocate];
		}
	}
	
	/**
	 * Returns early with ERR_IO or ERR_AUTH, without sending, if the user id cannot be read;
	 * otherwise it starts the GET and returns result. The reply is parsed later by updateState.
	 */
	public int submitEntry(String access, String hid, int x, int y, int crc, int trl, int exclCount, int exclList[], int genre, boolean isTest)
	{
		result = SUCCESS;
		responseParsed = false;

		// Clear any prior data from this object
		resetEntries(0);

		// Get user ID to send.
		SharedStore userStore = new SharedStore();
		int userId = userStore.readInt();
		// A last error of 0 continues, -3 maps to ERR_IO, and any other value maps to ERR_AUTH.
		switch(userStore.getLastError())
		{
			case 0:
				// Success, do nothing...
				break;
				
			case -3:
				// Return error
				result = ERR_IO;
				return result;
				
			default:
				// Return error
				result = ERR_AUTH;
				return result;				
		}
		
		String argList = new String ("uid=" + String.valueOf(userId));
		argList += "&aid=" + urlEncode(access);
		argList += "&" + HID_KEY + "=" + urlEncode(hid);
		argList += "&" + X_KEY + "=" + x;
		argList += "&" + Y_KEY + "=" + y;
		// Flag the request as a test
		if(isTest) {
		    // When set, tst sits between y and crc in the query.
		    argList += "&tst=" + 1;
		}
		argList += "&" + CRC_KEY + "=" + crc;
		argList += "&" + TRL_KEY + "=" + trl;

		if (exclList != null)
		{
			argList += "&" + EXCL_KEY + "=";
			// Only the first exclCount values are sent, with commas between them: exclCount 3 and
			// {4,9,2} give "excl=4,9,2", and exclCount 0 gives an empty "excl=".
			for (int index = 0 ; index < exclCount ; index++)
			{
				argList += exclList[index];
				if (index < (exclCount - 1))
				{
					argList += ",";
				}
			}
		}
		argList += "&" + G_KEY + "=" + genre;
		
		startGet(argList);
		return result;
	}

	/**
	 * Returns ERR_INCOMPLETE unless the base state is 4. Otherwise it parses the reply, returns
	 * BAD_RESPONSE for a bad header, the store error for a failed id write, and -20 for a bad
	 * count or malformed or short data.
	 */
	public int updateState()
	{
		// Update state
		if (super.getState() != 4)
		{
			System.out.println("processTransactionResult called when transaction is not complete");
			result = ERR_INCOMPLETE;
			return result;
		}

		result = SUCCESS;
		
		// Parse response
		String responseString = new String(getBuffer() == null ? new byte[0] : getBuffer());
		// A missing buffer becomes an empty string, which fails the header test below; trimming
		// lets surrounding whitespace pass the prefix checks.
		responseString = responseString.trim();
		if (!(responseString.startsWith(HEADER_PREFIX)) || responseString.startsWith(INVALID_ENTRY_PREFIX))
		{
			System.out.println("Server response indicates invalid entry or doesn't start with velverel header");
			// Prints at most the first HEADER_PREFIX.length() characters, so a reply shorter than
			// that does not throw.
			String substring = responseString.substring(0, Math.min(HEADER_PREFIX.length(), responseString.length()));
			System.out.println("Received: " + substring + " should be: " + HEADER_PREFIX);
			result = BAD_RESPONSE;
			return result;
		}

		try
		{
		// pull the user id out of the string
		int beginPos = HEADER_PREFIX.length();
		// The first field after "*p|" is the id; "*p|42~2~..." gives neoUid 42 and then a
		// promoteCount of 2.
		int endPos = responseString.indexOf("~", beginPos);
		int neoUid = Integer.parseInt(responseString.substring(beginPos, endPos));

		//	Save neo UID
		SharedStore userStore = new SharedStore();
		// The write uses the same error mapping as the read in submitEntry, and a failure stops
		// parsing before any entry is read.
		userStore.writeInt(neoUid);
		switch(userStore.getLastError())
		{
			case 0:
				// Success, do nothing...
				break;
				
			case -3:
				// Return error
				result = ERR_IO;
				return result;
				
			default:
				// Return error
				result = ERR_AUTH;
				return result;				
		}

		//	Get additional response string data
		beginPos = endPos + 1;
		endPos = responseString.indexOf("~", beginPos);
	    int promoteCount = Integer.parseInt(responseString.substring(beginPos, endPos));

	    // Every entry takes up characters of the response, so the count cannot exceed what remains
	    if (promoteCount < 0 || promoteCount > responseString.length() - (endPos + 1))
	    {
	    	result = -20;
	    	return result;
	    }

	    //	Setting the promote count does a memory wipe
	    resetEntries(promoteCount);
				
		// Get additional entries from the server
		beginPos = endPos + 1;
		// Counts fully read entries; a missing marker breaks out and leaves m below promoteCount.
		int m = 0;
		while (m < promoteCount)
		{
			// Each record reads
			// "*t^*txt^title~desc~link^*tmb^thumb~img0~img1~img2^*avd^adText~adId~linkCount~links...^*shp^shape~type~id^^",
			// where each link is name~id~offset and the last offset ends at "^".
			if ( !(responseString.startsWith("*t^", beginPos)) )
			{
				break;
			}
		
			beginPos += 3;
			
			if ( !(responseString.startsWith("*txt^", beginPos)) )
			{
				break;
			}

			beginPos += 5;

			//	Get title
			endPos = responseString.indexOf("~", beginPos);
			titles[m] = responseString.substring(beginPos, endPos);
				
			//	Get description
			beginPos = endPos + 1;
			endPos = responseString.indexOf("~", beginPos);
			descriptions[m] = responseString.substring(beginPos, endPos);

			//	Get link
			beginPos = endPos + 1;
			endPos = responseString.indexOf("^", beginPos);
			links[m] = responseString.substring(beginPos, endPos);

			if ( !(responseString.startsWith("*tmb^", (endPos + 1))) )
			{
				break;
			}

			// Skips the "^" that ended the link plus the five characters of "*tmb^".
			beginPos = endPos + 5 + 1;

			//	Get thumbnail
			endPos = responseString.indexOf("~", beginPos);
			thumbnails[m] = responseString.substring(beginPos, endPos);
			
			beginPos = endPos + 1;

			//	Get sub image list
			for (int subImage = 0 ; subImage < SUB_ITEM_COUNT ; subImage++)
			{
				// The first two sub images end at "~" and the last at "^", so exactly
				// SUB_ITEM_COUNT images are expected.
				if (subImage < SUB_ITEM_COUNT - 1)
				{
					endPos = responseString.indexOf("~", beginPos);
				}
				else
				{
					endPos = responseString.indexOf("^", beginPos);
				}
				images[(m * SUB_ITEM_COUNT) + subImage] = responseString.substring(beginPos, endPos);
				beginPos = endPos + 1;
			}

			if (!(responseString.startsWith("*avd^", beginPos)))
			{
				break;
			}

			beginPos += 5;// Advance past prefix
			
			endPos = responseString.indexOf("~", beginPos);
			adTexts[m] = responseString.substring(beginPos, endPos);

			//	Get ad id
			beginPos = endPos + 1;
			endPos = responseString.indexOf("~", beginPos);
            adIds[m] = Integer.parseInt(responseString.substring(beginPos, endPos));

			//	Get link counts
			beginPos = endPos + 1;
			endPos = responseString.indexOf("~", beginPos);

			linkCounts[m] = Integer.parseInt(responseString.substring(beginPos, endPos));
	
			// A count above 10 would overrun this entry's slots in the link arrays, so parsing
			// stops and the reply counts as short.
			if (linkCounts[m] > MAX_ITEMS_PER_ENTRY)
			{
				break;
			}
			
			beginPos = endPos + 1;

			// With linkCount 2 the fields read name~id~offset~name~id~offset^, and only the final
			// offset is ended by "^".
			for (int link = 0 ; link < linkCounts[m] ; link++)
			{
				//	Get link name text
				endPos = responseString.indexOf("~", beginPos);
				linkNames[(m * MAX_ITEMS_PER_ENTRY) + link] = responseString.substring(beginPos, endPos);
			
				//	Get link id
				beginPos = endPos + 1;
				endPos = responseString.indexOf("~", beginPos);
				(linkIds[(m * MAX_ITEMS_PER_ENTRY) + link]) = Integer.parseInt(responseString.substring(beginPos, endPos));
			
				//	Get link offset point
				beginPos = endPos + 1;
				// The last link ends at "^" instead of "~"
				if (link < linkCounts[m] - 1)
				{
					endPos = responseString.indexOf("~", beginPos);	
				}
				else
				{
					endPos = responseString.indexOf("^", beginPos);	
				}
				
				(linkOffsets[(m * MAX_ITEMS_PER_ENTRY) + link]) = Integer.parseInt(responseString.substring(beginPos, endPos));
				
				beginPos = endPos + 1;
			}

			if (linkCounts[m] == 0)
			{
				// Skip the delimiter of the empty link list
				beginPos++;
			}

			// Look for the shapes
			if ( !(responseString.startsWith("*shp^", beginPos)) )
			{
				break;
			}
			beginPos += 5;

			//	Get shape string
			endPos = responseString.indexOf("~", beginPos);
			// The shape string, type and id fill this entry's shape slots; the id ends at the
			// first "^".
			shapes[m]= responseString.substring(beginPos, endPos);

			//	Get shape type
			beginPos = endPos + 1;
			endPos = responseString.indexOf("~", beginPos);
			shapeTypes[m] = Integer.parseInt(responseString.substring(beginPos, endPos));

			//	Get shape ID
			beginPos = endPos + 1;
			endPos = responseString.indexOf("^", beginPos);
			shapeIds[m] = Integer.parseInt(responseString.substring(beginPos, endPos));

			// A second "^" closes the record; without it the entry is not counted.
			if ( !(responseString.startsWith("^", (endPos + 1))) )
			{
				break;
			}

			// Skip both closing delimiters
			beginPos = endPos + 2;
			m++;
		}
		
		// A partial parse leaves entryCount at 0 and responseParsed false, so the next getter
		// parses the reply again.
		if (m == promoteCount)
		{
			// found all the data that we expect
			entryCount = m;
			responseParsed = true;
		}
		else
		{
			// An entry-level failure only turns a zero result into -20.
			if (result == 0)
			{
				result = -20;
			}
		}
		}
		catch (RuntimeException e)
		{
			// a missing delimiter or a field that is not a number: the response is malformed
			result = -20;
		}
		
		// Any exception from a missing delimiter or a non-numeric field has already turned result
		// into -20 in the catch.
		return result;
	}

	/**
	 * Like every getter below, this parses on first use and answers from the arrays afterwards; on
	 * a parse failure it returns 0 rather than an error code.
	 */
	public int getEntryCount()
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return 0;
			}
		}
		return entryCount;
	}

	public String getTitle(int entry)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		// Entry indexes run from 0 to entryCount - 1; anything else sets BAD_ARGUMENTS and returns
		// null.
		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return titles[entry];
	}
	
	public String getDescription(int entry)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return descriptions[entry];
	}
	
	public String getLink(int entry)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return links[entry];
	}
	
	public String getThumbnail(int entry)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return thumbnails[entry];
	}
	
	
	/**
	 * subImage must be 0 to SUB_ITEM_COUNT - 1, i.e. 0 to 2.
	 */
	public String getImage(int entry, int subImage)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || subImage < 0 || entry >= entryCount || subImage > (SUB_ITEM_COUNT - 1))
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return images[(entry * SUB_ITEM_COUNT) + subImage];
	}

	/**
	 * Each entry holds a single ad text indexed by entry alone.
	 */
	public String getAdText(int entry, int adIndex)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return adTexts[entry];
	}

	public int getAdId(int entry, int adIndex)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return 0;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return 0;
		}
		return adIds[entry];
	}
	
	
	/**
	 * On a parse failure this returns the error code itself rather than 0.
	 */
	public int getLinkCount(int entry, int adIndex)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return result;
			}
		}
		return linkCounts[entry];
	}

	public String getLinkName(int entry, int adIndex, int linkNumber)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		// linkNumber is checked against this entry's parsed link count, not the 10 reserved slots,
		// so unfilled slots are never returned.
		if (entry < 0 || linkNumber < 0 || entry >= entryCount || linkNumber > (linkCounts[entry] - 1))
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return linkNames[(entry * MAX_ITEMS_PER_ENTRY) + linkNumber];
	}
	
	public int getLinkOffset(int entry, int adIndex, int linkNumber)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return 0;
			}
		}

		if (entry < 0 || linkNumber < 0 || entry >= entryCount || linkNumber > (linkCounts[entry] - 1))
		{
			result = BAD_ARGUMENTS;
			return 0;
		}
		return linkOffsets[(entry * MAX_ITEMS_PER_ENTRY) + linkNumber];
	}
	
	public int getLinkId(int entry, int adIndex, int linkNumber)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return 0;
			}
		}

		if (entry < 0 || linkNumber < 0 || entry >= entryCount || linkNumber > (linkCounts[entry] - 1))
		{
			result = BAD_ARGUMENTS;
			return 0;
		}
		return linkIds[(entry * MAX_ITEMS_PER_ENTRY) + linkNumber];
	}
	
	
	// THE FOLLOWING METHODS ARE FOR CLICKABLE SHAPES
	public int getShapeType(int entry)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return 0;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return 0;
		}
		return shapeTypes[entry];
	}
	
	public int getShapeId(int entry)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return 0;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return 0;
		}
		return shapeIds[entry];
	}

	public String getShape(int entry)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || entry >= entryCount)
		{
			result = BAD_ARGUMENTS;
			return null;
		}
		return shapes[entry];
	}

	/**
	 * Reports the base state, but once the base reports STATE_DONE and the reply is not parsed
	 * yet, it parses it here. A parse failure is reported as STATE_ERROR, and result keeps the
	 * failure code for callers.
	 */
	public int getState()
	{
		int currentState = super.getState();

		// A complete transaction whose response fails to parse counts as failed
		if (responseParsed == false &&
			currentState == STATE_DONE)
		{
			result = updateState();
			if (result != 0)
			{
				currentState = STATE_ERROR;
			}
		}
		
		return currentState;
	}

}
