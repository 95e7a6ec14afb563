package unnamed;

import java.net.URI;
import java.util.Arrays;
import java.util.Vector;

/**
 * Finds hyperlink like things and markup tags in text.
 */
public class TextLinkFinder {

  /**
   * Returns a Vector of LinkSpans and MarkupSpans indicating the location of spans of text in 'message' 
   * with a hyperlink like structure - a URL, or an e-mail address - or a markup tag.
   */  
  public Vector findLinks(String message) {
    Vector urls = new Vector();
    Vector markupSpans = new Vector();
    
    // Both searches scan the whole message independently; mergeSpans then empties both vectors
    // while building the result.
    urls = findUrls(message);
    
    markupSpans = findMarkupTags(message);
    
    return mergeSpans(urls, markupSpans);
  }


  /** 
   * Looks for URL's in the input text. 
   * Returns an empty Vector if there is no link-like structure.
   */
  private Vector findUrls(String text) {
    Vector ret = new Vector(5);
    int pos = 0;
    int textLen = text.length();
    
    while (true) {
      int start;
      int end;
      int protocolPrefixedUrlIndex = -1;
      int tmp, protocolLen;
      int dotPos;
      String protocol = "http://";
      
    
      // Keeps the smallest index at or after pos among all URL markers; it stays -1 only when no
      // marker occurs.
      for (int k=0; k < LinkSpan.urlMarkers.length; ++k) {
        tmp = text.indexOf(LinkSpan.urlMarkers[k], pos);
        if (protocolPrefixedUrlIndex == -1 || (tmp != -1 && tmp < protocolPrefixedUrlIndex))
          protocolPrefixedUrlIndex = tmp;
      }
      
      dotPos = text.indexOf('.', pos);
      // A dot that comes before any protocol marker is tried first as the end of a host name.
      if (dotPos != -1 && (protocolPrefixedUrlIndex == -1 || dotPos < protocolPrefixedUrlIndex)) {
        // A dot is the first news
        StringBuffer tld = new StringBuffer(7);
        
        // Collect the TLD
        tld.append('.');
        // Only letters count, so "a.com/x" collects ".com" and stops at '/'.
        for (int k=dotPos+1; k < textLen; ++k) {
          char ch = text.charAt(k);
          if (!Character.isLetter(ch))
            break;
          tld.append(ch);
        }
        
        // pos moves past the candidate TLD even when it is rejected, so the outer loop always
        // advances. Example: dot at 1 and ".com" gives pos 5.
        pos = dotPos + tld.length();

        // binarySearch needs topLevelDomains sorted in String order; the lookup is case-sensitive.
        if (Arrays.binarySearch(LinkSpan.topLevelDomains, tld.toString()) >= 0) {
          // It is a valid TLD, find out the hostname and URL
          start = -1;
          end = -1;
          protocolLen = -1;
          char ch;        
          int offset = 0;
          
          // Walks outward from the dot one character per step. The start is found leftward at the
          // first character that cannot be in a host. The end is found rightward from pos at the
          // first whitespace.
          while (start == -1 || end == -1) {
            if (start == -1) {
              // see if we're at the start
              if (dotPos-offset >= 0) {
                ch = text.charAt(dotPos-offset);
                // The start lands just after the stop character, dropping one leading '-' or '.'.
                if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '.') {
                  // accept  - .- .. 
                  start = dotPos - offset + 1;
                  ch = text.charAt(dotPos-offset+1);
                  if (ch == '-' || ch == '.')
                    start += 1;
                } else if (ch == '.') {
                  ch = text.charAt(dotPos-offset+1);
                  if (ch == '-' || ch == '.')
                    start = dotPos - offset + 2;
                } else if (ch == '-') {
                  ch = text.charAt(dotPos-offset+1);
                  if (ch == '.')
                    start = dotPos - offset + 2;
                }
              } else {
                // Reached the beginning of the text.
                start = 0;
              }
            }
            if (end == -1) {
              // see if we're at the end
              if (pos+offset < textLen) {
                ch = text.charAt(pos + offset);
                if (Character.isWhitespace(ch)) 
                  end = pos + offset - 1;
              } else {
                // Reached the end of the text.
                end = textLen - 1;
              }
            }
            offset++;
          }
          
          // The span must be longer than the TLD alone, so at least one host character precedes
          // it.
          if (end - start + 1 > tld.length()) {
            // There are one or more characters precending the TLD

            // Testing end of URL              
            // If the TLD is suffixed with a period, we've got char another TLD, which is stop!
            if (end >= pos) {
              ch = text.charAt(pos);
              if (ch == '.' && end > pos) {
                ch = text.charAt(pos+1);
                if (ch != ':' && ch != '/') {
                  // A dot followed by a letter or digit means the TLD was only a label. With
                  // "a.co.uk", pos stops at the second dot, and the next round parses ".uk".
                  if (Character.isLetterOrDigit(ch))
                    continue;
                  else
                    end = pos - 1;
                }
              } else if (ch != ':' && ch != '/') {
                end = pos - 1;
              }
            }
                            
            // Testing end of domain
            for (int k = end; k >= pos; --k) {
              ch = text.charAt(k);
              if (ch != ',' && ch != '.' && ch != '!' && ch !='?'
                              && ch != ';' && ch != ':' && ch !=')'
                              && ch != '"' && ch != ']' && ch != '>') {
                end = k;
                break;
              }
              end = k-1;
            }
            
            // E-mail adresses, where the TLD is right after the @.
            if (end == pos - 1 && start > 1 && text.charAt(start-1) == '@') {           
              String specials = "()<>@,;:\\\"[]"; 
              
              int k;
              // we walk backwards from '@'
              for (k=start-2; k >= 0; --k) {
                ch = text.charAt(k);
                if (ch <= ' ' || ch >= '\u0080' || specials.indexOf(ch) != -1) {
                  break;
                }
              }
              
              // At least one local-part character must precede the '@'.
              if (k < start - 2) {
                // Cool, at this point we have an e-mail address
                protocol = "mailto:";
                start = k + 1;
              }
            }
            
            try {
              String readableHost = text.substring(start, end+1);
              String completeUri = protocol + readableHost;

              // Acts only as a check: URI throws on bad syntax, and the catch drops the span. pos
              // already points past the TLD, so the loop goes on.
              new URI(completeUri);

              LinkSpan newSpan = new LinkSpan(start, end+1, completeUri, text.substring(start, end+1));

              if (!ret.isEmpty()) {
                LinkSpan lastSpan =  (LinkSpan)ret.lastElement();
                // A new span that covers the previous one replaces it.
                if (newSpan.start <= lastSpan.start && newSpan.end >= lastSpan.end) {
                  ret.removeElementAt(ret.size()-1);
                }
              }
              ret.addElement(newSpan);
              pos = end+1;
            } catch (Exception e) { }
          }
        }       
      } else if (protocolPrefixedUrlIndex != -1) {
        // A protocol is first in the text
        start = protocolPrefixedUrlIndex;
        end = -1;
        int offset = 1;

        // The scan starts one character after the marker and runs to the first whitespace or the
        // end of the text.
        while (end == -1) {
          // see if we're at the end
          if (end == -1) {
            if (protocolPrefixedUrlIndex+offset < textLen) {
              char ch = text.charAt(protocolPrefixedUrlIndex + offset);
              if (Character.isWhitespace(ch))
                end = protocolPrefixedUrlIndex + offset - 1;
            } else {
              end = textLen - 1;
            }
          }
          offset++;
        }
        // Trims trailing punctuation but always keeps the first character of the marker.
        for (int k = end; k > start; --k) {
          // We remove crap from the end
          char ch = text.charAt(k);
          if (ch != ',' && ch != '.' && ch != '!' && ch !='?'
                        && ch != ';' && ch != ':' && ch !=')'
                        && ch != '"') {
            end = k;
            break;
          }
          end = k-1;
        }

        try {
          String completeUri = text.substring(start, end+1);
          new URI(completeUri);
          ret.addElement(new LinkSpan(start, end+1, completeUri, completeUri));
          // Both outcomes move pos forward, so a bad URL cannot stall the loop.
          pos = end+1;
        } catch (Exception e) {
          // Senseless URL, treat it as non-registered URL
          pos++;
        }                 
      } else {
        // No more URLs since neither an url- or tld prefix is found
        break;
      }
    } // end while
    return ret;
  }

  /**
   * Looks for MarkupTags (<br>, <i>, </quote> etc.) in the input text. 
   * Returns an empty Vector if there is no MarkupTags in the input text.
   */
  private Vector findMarkupTags(String text) {
    Vector ret = new Vector(5);
    int pos = 0;
    int foundPos = 0;
    boolean match;

    do {
      int start;
      int end;
      match = false;
      String foundTag = null;
      int foundTagIx=-1;

      int textLen = text.length();

      
    
      start = textLen;
      end = textLen;
      // On equal positions the lower tag index wins because the test is strict.
      for (int k=0; k < MarkupSpan.markupTags.length; ++k) {
        foundPos = text.indexOf(MarkupSpan.markupTags[k], pos);
        if (foundPos != -1) {
          match = true;
          if (foundPos < start) {
            start = foundPos;
            foundTagIx = k;
          }
        }
      }

      if (match) {
        foundTag = MarkupSpan.markupTags[foundTagIx];
        end = start+foundTag.length();

        ret.addElement(new MarkupSpan(start, end, foundTagIx, text.substring(start, end)));
      }
      // Without a match end stays textLen, so the loop stops either way.
      pos = end;
    } while (match && pos < text.length());
    return ret;
  }


  /**
   * Consumes both input vectors. Markup spans that end before a link's start are emitted first; a
   * markup span overlapping a link is kept and comes after that link.
   */
  private Vector mergeSpans(Vector urls, Vector markupSpans) {
    int i = 0, j = 0;

    Vector mixedSpans = new Vector(urls.size() + markupSpans.size());
    LinkSpan urlSpan;
    MarkupSpan markupSpan;

    while (!urls.isEmpty()) {
      urlSpan = (LinkSpan)urls.firstElement();
      while (j < markupSpans.size()) {
        markupSpan = (MarkupSpan)markupSpans.elementAt(j);
        if (markupSpan.end <= urlSpan.start) {
          mixedSpans.addElement(markupSpan);
          markupSpans.removeElementAt(j);
          // Offsets the j++ below, because removal shifts the next element into slot j.
          --j;
        }
        j++;
      }
      mixedSpans.addElement(urlSpan);
      urls.removeElementAt(0);
      j = 0;
    }
    while (!markupSpans.isEmpty()) {
      mixedSpans.addElement(markupSpans.firstElement());
      markupSpans.removeElementAt(0);
    }
 
    return mixedSpans;

  }
}
