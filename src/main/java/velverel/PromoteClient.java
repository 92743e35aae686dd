package velverel;

public class PromoteClient extends NetTransaction
{
	// it's pretty dumb to have to hardcode all this!
	private final static String HEADER_PREFIX = "*p|";
	private final static String INVALID_ENTRY_PREFIX = "*p|invalidentry";
    private final static String HID_KEY = "hid";
	private final static String X_KEY = "x";
	private final static String Y_KEY = "y";
	private final static String CRC_KEY = "crc";
	private final static String TRL_KEY = "trl";
	private final static String EXCL_KEY = "excl";
	private final static String G_KEY = "g";

	// with the sub images we've maxed it out at 3
	private final static int SUB_ITEM_COUNT = 3, MAX_ITEMS_PER_ENTRY = 10;

	private boolean responseParsed = false;
	
	private int entryCount = 0;
	private String titles[] = null;
	private String descriptions[] = null;
	private String links[] = null;
	private String thumbnails[] = null;
	private String images[] = null;
	private String adTexts[] = null;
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
		super(baseURL + "promoteex.php");
		if (baseURL == null)
		{
			System.out.println("NetPromote constructed with null baseURL");
			throw new NullPointerException();
		}
		result = 0;
	}

	public void resetEntries(int entryToAllocate)
	{
		// Clear all data
		for (int word = 0 ; word < entryCount ; word++)
		{
			if (titles  != null)
			{
				titles[word] = null;
			}
			if (descriptions  != null)
			{
				descriptions[word] = null;
			}
			if (links  != null)
			{
				links[word] = null;
			}
			if (thumbnails  != null)
			{
				thumbnails[word] = null;
			}
			if (images  != null)
			{
				for (int kuv = 0 ; kuv < SUB_ITEM_COUNT ; kuv++)
				{
					if (images[(word * SUB_ITEM_COUNT) + kuv] != null)
					{
						images[(word * SUB_ITEM_COUNT) + kuv] = null;
					}
				}
			}
			if (adTexts  != null)
			{
				if (adTexts[word] != null)
				{
					adTexts[word] = null;
				}
			}
			if (linkNames  != null)
			{
				for (int kuv = 0 ; kuv < MAX_ITEMS_PER_ENTRY ; kuv++)
				{
					if (linkNames[(word * MAX_ITEMS_PER_ENTRY) + kuv] != null)
					{
						linkNames[(word * MAX_ITEMS_PER_ENTRY) + kuv] = null;
					}
				}
			}
			if (shapes  != null)
			{
				if (shapes[word] != null)
				{
					shapes[word] = null;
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
	
	public int submitEntry(String access, String hid, int x, int y, int crc, int trl, int excl, int exclList[], int genre, boolean isTest)
	{
		result = 0;
		responseParsed = false;

		// Clear any prior data from this object
		resetEntries(0);

		new String();
		
		// Get user ID to send.
		SharedStore userStore = new SharedStore();
		int userId = userStore.readInt();
		switch(userStore.getLastError())
		{
			case 0:
				// Success, do nothing...
				break;
				
			case -3:
				// Return error
				result = -30;
				return result;
				
			default:
				// Return error
				result = -31;
				return result;				
		}
		
		String url = new String ("uid=" + String.valueOf(userId));
		url += "&aid=" + urlEncode(access);
		url += "&" + HID_KEY + "=" + urlEncode(hid);
		url += "&" + X_KEY + "=" + x;
		url += "&" + Y_KEY + "=" + y;
		// Flag the request as a test
		if(isTest) {
		    url += "&tst=" + 1;
		}
		url += "&" + CRC_KEY + "=" + crc;
		url += "&" + TRL_KEY + "=" + trl;

		if (exclList != null)
		{
			url += "&" + EXCL_KEY + "=";
			for (int word = 0 ; word < excl ; word++)
			{
				url += exclList[word];
				if (word < (excl - 1))
				{
					url += ",";
				}
			}
		}
		url += "&" + G_KEY + "=" + genre;
		
		startGet(url);
		return result;
	}

	public int updateState()
	{
		// Update state
		if (super.getState() != 4)
		{
			System.out.println("processTransactionResult called when transaction is not complete");
			result = -11;
			return result;
		}

		result = 0;
		
		// Parse response
		String responseString = new String(getBuffer() == null ? new byte[0] : getBuffer());
		responseString = responseString.trim();
		if (!(responseString.startsWith(HEADER_PREFIX)) || responseString.startsWith(INVALID_ENTRY_PREFIX))
		{
			System.out.println("Server response indicates invalid entry or doesn't start with velverel header");
			String substring = responseString.substring(0, Math.min(HEADER_PREFIX.length(), responseString.length()));
			System.out.println("Received: " + substring + " should be: " + HEADER_PREFIX);
			result = -10;
			return result;
		}

		try
		{
		// pull the user id out of the string
		int begin_pos = HEADER_PREFIX.length();
		int end_pos = responseString.indexOf("~", begin_pos);
		int neo_uid = Integer.parseInt(responseString.substring(begin_pos, end_pos));

		//	Save neo UID
		SharedStore userStore = new SharedStore();
		userStore.writeInt(neo_uid);
		switch(userStore.getLastError())
		{
			case 0:
				// Success, do nothing...
				break;
				
			case -3:
				// Return error
				result = -30;
				return result;
				
			default:
				// Return error
				result = -31;
				return result;				
		}

		//	Get additional response string data
		begin_pos = end_pos + 1;
		end_pos = responseString.indexOf("~", begin_pos);
	    int promote = Integer.parseInt(responseString.substring(begin_pos, end_pos));

	    // Every entry takes up characters of the response, so the count cannot exceed what remains
	    if (promote < 0 || promote > responseString.length() - (end_pos + 1))
	    {
	    	result = -20;
	    	return result;
	    }

	    //	Setting the promote count does a memory wipe
	    resetEntries(promote);
				
		// Get additional entries from the server
		begin_pos = end_pos + 1;
		int m = 0;
		while (m < promote)
		{
			if ( !(responseString.startsWith("*t^", begin_pos)) )
			{
				break;
			}
		
			begin_pos += 3;
			
			if ( !(responseString.startsWith("*txt^", begin_pos)) )
			{
				break;
			}

			begin_pos += 5;

			//	Get title
			end_pos = responseString.indexOf("~", begin_pos);
			titles[m] = responseString.substring(begin_pos, end_pos);
				
			//	Get description
			begin_pos = end_pos + 1;
			end_pos = responseString.indexOf("~", begin_pos);
			descriptions[m] = responseString.substring(begin_pos, end_pos);

			//	Get link
			begin_pos = end_pos + 1;
			end_pos = responseString.indexOf("^", begin_pos);
			links[m] = responseString.substring(begin_pos, end_pos);

			if ( !(responseString.startsWith("*tmb^", (end_pos + 1))) )
			{
				break;
			}

			begin_pos = end_pos + 5 + 1;

			//	Get thumbnail
			end_pos = responseString.indexOf("~", begin_pos);
			thumbnails[m] = responseString.substring(begin_pos, end_pos);
			
			begin_pos = end_pos + 1;

			//	Get sub image list
			for (int kuv = 0 ; kuv < SUB_ITEM_COUNT ; kuv++)
			{
				if (kuv < SUB_ITEM_COUNT - 1)
				{
					end_pos = responseString.indexOf("~", begin_pos);
				}
				else
				{
					end_pos = responseString.indexOf("^", begin_pos);
				}
				images[(m * SUB_ITEM_COUNT) + kuv] = responseString.substring(begin_pos, end_pos);
				begin_pos = end_pos + 1;
			}

			if (!(responseString.startsWith("*avd^", begin_pos)))
			{
				break;
			}

			begin_pos += 5;// Advance past prefix
			
			end_pos = responseString.indexOf("~", begin_pos);
			adTexts[m] = responseString.substring(begin_pos, end_pos);

			//	Get ad id
			begin_pos = end_pos + 1;
			end_pos = responseString.indexOf("~", begin_pos);
            adIds[m] = Integer.parseInt(responseString.substring(begin_pos, end_pos));

			//	Get link counts
			begin_pos = end_pos + 1;
			end_pos = responseString.indexOf("~", begin_pos);

			linkCounts[m] = Integer.parseInt(responseString.substring(begin_pos, end_pos));
	
			if (linkCounts[m] > MAX_ITEMS_PER_ENTRY)
			{
				break;
			}
			
			begin_pos = end_pos + 1;

			for (int kuv = 0 ; kuv < linkCounts[m] ; kuv++)
			{
				//	Get link name text
				end_pos = responseString.indexOf("~", begin_pos);
				linkNames[(m * MAX_ITEMS_PER_ENTRY) + kuv] = responseString.substring(begin_pos, end_pos);
			
				//	Get link id
				begin_pos = end_pos + 1;
				end_pos = responseString.indexOf("~", begin_pos);
				(linkIds[(m * MAX_ITEMS_PER_ENTRY) + kuv]) = Integer.parseInt(responseString.substring(begin_pos, end_pos));
			
				//	Get link offset point
				begin_pos = end_pos + 1;
				// The last link ends at "^" instead of "~"
				if (kuv < linkCounts[m] - 1)
				{
					end_pos = responseString.indexOf("~", begin_pos);	
				}
				else
				{
					end_pos = responseString.indexOf("^", begin_pos);	
				}
				
				(linkOffsets[(m * MAX_ITEMS_PER_ENTRY) + kuv]) = Integer.parseInt(responseString.substring(begin_pos, end_pos));
				
				begin_pos = end_pos + 1;
			}

			if (linkCounts[m] == 0)
			{
				// Skip the delimiter of the empty link list
				begin_pos++;
			}

			// Look for the shapes
			if ( !(responseString.startsWith("*shp^", begin_pos)) )
			{
				break;
			}
			begin_pos += 5;

			//	Get shape string
			end_pos = responseString.indexOf("~", begin_pos);
			shapes[m]= responseString.substring(begin_pos, end_pos);

			//	Get shape type
			begin_pos = end_pos + 1;
			end_pos = responseString.indexOf("~", begin_pos);
			shapeTypes[m] = Integer.parseInt(responseString.substring(begin_pos, end_pos));

			//	Get shape ID
			begin_pos = end_pos + 1;
			end_pos = responseString.indexOf("^", begin_pos);
			shapeIds[m] = Integer.parseInt(responseString.substring(begin_pos, end_pos));

			if ( !(responseString.startsWith("^", (end_pos + 1))) )
			{
				break;
			}

			// Skip both closing delimiters
			begin_pos = end_pos + 2;
			m++;
		}
		
		if (m == promote)
		{
			// found all the data that we expect
			entryCount = m;
			responseParsed = true;
		}
		else
		{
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
		
		return result;
	}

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

		if (entry < 0 || entry >= entryCount)
		{
			result = -12;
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
			result = -12;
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
			result = -12;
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
			result = -12;
			return null;
		}
		return thumbnails[entry];
	}
	
	
	public String getImage(int entry, int kuv)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || kuv < 0 || entry >= entryCount || kuv > (SUB_ITEM_COUNT - 1))
		{
			result = -12;
			return null;
		}
		return images[(entry * SUB_ITEM_COUNT) + kuv];
	}

	public String getAdText(int entry, int kuv)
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
			result = -12;
			return null;
		}
		return adTexts[entry];
	}

	public int getAdId(int entry, int kuv)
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
			result = -12;
			return 0;
		}
		return adIds[entry];
	}
	
	
	public int getLinkCount(int entry, int kuv)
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

	public String getLinkName(int entry, int kuv, int linkNumber)
	{
		if (responseParsed == false)
		{
			result = updateState();
			if (result != 0)
			{
				return null;
			}
		}

		if (entry < 0 || linkNumber < 0 || entry >= entryCount || linkNumber > (linkCounts[entry] - 1))
		{
			result = -12;
			return null;
		}
		return linkNames[(entry * MAX_ITEMS_PER_ENTRY) + linkNumber];
	}
	
	public int getLinkOffset(int entry, int kuv, int linkNumber)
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
			result = -12;
			return 0;
		}
		return linkOffsets[(entry * MAX_ITEMS_PER_ENTRY) + linkNumber];
	}
	
	public int getLinkId(int entry, int kuv, int linkNumber)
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
			result = -12;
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
			result = -12;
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
			result = -12;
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
			result = -12;
			return null;
		}
		return shapes[entry];
	}

	public int getState()
	{
		int rslt = super.getState();

		// A complete transaction whose response fails to parse counts as failed
		if (responseParsed == false &&
			rslt == 4)
		{
			result = updateState();
			if (result != 0)
			{
				rslt = 5;
			}
		}
		
		return rslt;
	}

}
